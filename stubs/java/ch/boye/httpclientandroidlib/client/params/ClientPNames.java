/*
 * Stand-in for httpclientandroidlib's ClientPNames, handing on to Apache HttpClient's
 * org.apache.http.client.params.ClientPNames (the parameter names are Apache's).
 */
package ch.boye.httpclientandroidlib.client.params;

@SuppressWarnings("deprecation")
public interface ClientPNames extends org.apache.http.client.params.ClientPNames {
}
