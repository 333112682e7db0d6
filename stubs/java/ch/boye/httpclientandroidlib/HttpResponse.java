/*
 * Stand-in for httpclientandroidlib's HttpResponse, handing on to Apache HttpCore's
 * org.apache.http.HttpResponse; getHeaders gives this package's Header.
 */
package ch.boye.httpclientandroidlib;

public interface HttpResponse extends org.apache.http.HttpResponse {

    @Override
    Header[] getHeaders(String name);
}
