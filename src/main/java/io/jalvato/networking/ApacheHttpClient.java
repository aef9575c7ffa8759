/*
 * Sends one request with Apache HttpClient: the request's method, URL and parameter go out as a
 * UTF-8 JSON body with the app token header, and the answer's status code and body text come back
 * as an ABResponse, while any exception reaches the caller.
 */
package io.jalvato.networking;

import io.jalvato.JalvaTo;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Apache HttpClient, used below API 9, where HttpURLConnection is unreliable.
 */
class ApacheHttpClient implements HttpClient {
    private final DefaultHttpClient client = new DefaultHttpClient();

    @Override
    public ABResponse call(final ABRequest request) throws Exception {
        // HttpEntityEnclosingRequestBase takes its method name from getMethod, so this anonymous
        // subclass sends whatever method the ABRequest names and can still carry an entity.
        HttpEntityEnclosingRequestBase httpRequest = new HttpEntityEnclosingRequestBase() {
            @Override
            public String getMethod() {
                return request.getMethod();
            }
        };
        httpRequest.setURI(URI.create(request.getUrl()));
        httpRequest.setHeader("Content-Type", "application/json; charset=utf-8");
        httpRequest.setHeader(TOKEN_HEADER, JalvaTo.appToken);
        httpRequest.setEntity(new StringEntity(request.getParam(), "UTF-8"));

        HttpResponse response = client.execute(httpRequest);
        // An answer without an entity gives an empty body rather than null.
        String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        return new ABResponse(response.getStatusLine().getStatusCode(), body);
    }
}
