/*
 * Stand-in for httpclientandroidlib's HttpGet, handing on to Apache HttpClient's
 * org.apache.http.client.methods.HttpGet; getParams gives this package's HttpParams.
 */
package ch.boye.httpclientandroidlib.client.methods;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParamsNames;

import ch.boye.httpclientandroidlib.params.HttpParams;

@SuppressWarnings("deprecation")
public class HttpGet extends org.apache.http.client.methods.HttpGet {

    public HttpGet(String uri) {
        super(uri);
    }

    /** The request's parameters; Apache ones set from elsewhere are first copied into a Params. */
    @Override
    public HttpParams getParams() {
        org.apache.http.params.HttpParams params = super.getParams();
        if (params instanceof HttpParams) {
            return (HttpParams) params;
        }
        Params own = new Params();
        if (params instanceof HttpParamsNames) {
            for (String name : ((HttpParamsNames) params).getNames()) {
                own.setParameter(name, params.getParameter(name));
            }
        }
        // Unlike the library, which returns the stored params, this swaps in a copy, so params
        // held from earlier stop reaching the request.
        setParams(own);
        return own;
    }

    private static class Params extends BasicHttpParams implements HttpParams {
    }
}
