/*
 * Stand-in for httpclientandroidlib's DefaultHttpClient, handing on to Apache HttpClient's
 * org.apache.http.impl.client.DefaultHttpClient: execute(request) runs the Apache client and
 * gives its response (status, headers, entity) as this package's HttpResponse.
 */
package ch.boye.httpclientandroidlib.impl.client;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;

@SuppressWarnings("deprecation")
public class DefaultHttpClient extends org.apache.http.impl.client.DefaultHttpClient
        implements HttpClient {

    @Override
    public Response execute(HttpUriRequest request) throws IOException, ClientProtocolException {
        return new Response(super.execute(request));
    }

    /** An Apache response seen as this package's HttpResponse. */
    public static class Response extends BasicHttpResponse implements HttpResponse, CloseableHttpResponse {

        private final CloseableHttpResponse mResponse;

        Response(CloseableHttpResponse response) {
            // Unlike the library, which hands back the response itself, this is a copy of status,
            // headers and entity taken once. Later changes on either side are not shared, and only
            // close() reaches the Apache response.
            super(response.getStatusLine());
            mResponse = response;
            setHeaders(response.getAllHeaders());
            setEntity(response.getEntity());
        }

        @Override
        public Header[] getHeaders(String name) {
            org.apache.http.Header[] headers = super.getHeaders(name);
            Header[] result = new Header[headers.length];
            for (int i = 0; i < headers.length; i++) {
                result[i] = new ResponseHeader(headers[i].getName(), headers[i].getValue());
            }
            return result;
        }

        @Override
        public void close() throws IOException {
            mResponse.close();
        }
    }

    private static class ResponseHeader extends BasicHeader implements Header {

        ResponseHeader(String name, String value) {
            super(name, value);
        }
    }
}
