/*
 * Sends one request over HttpURLConnection with the JSON content type and the app token header,
 * writes the parameter as a UTF-8 body for any method but GET, reads the whole answer and returns
 * its status and text as an ABResponse; exceptions reach the caller.
 */
package io.jalvato.networking;

import io.jalvato.JalvaTo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * HttpURLConnection client, used from API 9.
 */
class URLConnectionClient implements HttpClient {
    @Override
    public ABResponse call(ABRequest request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setRequestMethod(request.getMethod());
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty(TOKEN_HEADER, JalvaTo.appToken);
            // A body would turn a GET into a POST.
            if (!"GET".equals(request.getMethod())) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(request.getParam().getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // From status 400 getInputStream throws, so the body is read from the error stream,
            // which may be null and then leaves the body empty.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = "";
            if (in != null) {
                // The \A delimiter matches only at the start of input, so next() takes the whole
                // stream as one token; an empty stream has none, hence the hasNext check.
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                body = scanner.hasNext() ? scanner.next() : "";
                scanner.close();
            }
            return new ABResponse(status, body);
        } finally {
            // Running disconnect in finally releases the connection after a thrown error too.
            connection.disconnect();
        }
    }
}
