/*
 * Stand-in for httpclientandroidlib's HttpClient, handing on to Apache HttpClient's
 * org.apache.http.client.HttpClient; execute(request) gives this package's HttpResponse.
 */
package ch.boye.httpclientandroidlib.client;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;

import ch.boye.httpclientandroidlib.HttpResponse;

public interface HttpClient extends org.apache.http.client.HttpClient {

    @Override
    HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException;
}
