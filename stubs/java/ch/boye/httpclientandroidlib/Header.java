/*
 * Stand-in for httpclientandroidlib's Header, handing on to Apache HttpCore's
 * org.apache.http.Header.
 */
package ch.boye.httpclientandroidlib;

public interface Header extends org.apache.http.Header {
}
