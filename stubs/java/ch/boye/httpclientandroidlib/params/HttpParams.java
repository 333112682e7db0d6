/*
 * Stand-in for httpclientandroidlib's HttpParams, handing on to Apache HttpCore's
 * org.apache.http.params.HttpParams.
 */
package ch.boye.httpclientandroidlib.params;

@SuppressWarnings("deprecation")
public interface HttpParams extends org.apache.http.params.HttpParams {
}
