package io.jalvato;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * The event server as the tests see it, at the port and path of Constants.ENDPOINT: it keeps each
 * event with its method, path and token header, and answers with {@link #status}.
 */
public class EventServer {
    public static volatile int status;
    /** The link that an event 104 is answered with, if any. */
    public static volatile String deferredLink;
    private static final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
    private static HttpServer server;

    /** Starts the server once and forgets the events and answers of earlier tests. */
    public static void reset() throws IOException {
        if (server == null) {
            URL endpoint = new URL(Constants.ENDPOINT);
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", endpoint.getPort()), 0);
            server.createContext(endpoint.getPath(), EventServer::handle);
            server.start();
        }
        events.clear();
        status = 200;
        deferredLink = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int code = status;
        String answer = "{}";
        try (Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A")) {
            JSONObject event = new JSONObject(body.next())
                    .put("method", exchange.getRequestMethod())
                    .put("path", exchange.getRequestURI().getPath())
                    .put("token", exchange.getRequestHeaders().getFirst("X-App-Token"));
            if (!"demo-token".equals(event.getString("token"))) {
                code = 401;
            } else if (event.getInt("eventCategory") == 104 && deferredLink != null) {
                answer = new JSONObject().put("link", deferredLink).toString();
            }
            events.add(event);
        } catch (Exception e) {
            code = 400;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The next event of that category within five seconds, skipping the others; fails if none. */
    public static JSONObject next(int category) throws InterruptedException {
        JSONObject event = next(category, 5000);
        if (event == null) {
            throw new AssertionError("no event " + category + " reached the server");
        }
        return event;
    }

    /** The next event of that category within the time given, or null. */
    public static JSONObject next(int category, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        JSONObject event;
        while ((event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (event.optInt("eventCategory") == category) {
                return event;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, as answers reach their callbacks. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
