/*
 * Tests the sending layer against the local EventServer: both HTTP clients, how a refused request
 * fails, events held while offline and across restarts, and the retry limit for failed answers.
 * restart nulls the queue and transaction singletons by reflection and initialises again, so what
 * those fields held in memory is gone and only stored state can bring it back.
 */
package io.jalvato.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import io.jalvato.Constants;
import io.jalvato.EventServer;
import io.jalvato.JalvaTo;
import io.jalvato.Param;
import io.jalvato.TransactionStore;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class SendingTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE);
        EventServer.reset();
    }

    /** Starts the SDK again as a new process of the app would, with what it holds in memory gone. */
    private RequestQueue restart() throws Exception {
        // Both are static fields, set to null as a fresh process would have them before init runs
        // again.
        for (Field held : new Field[] {RequestQueue.class.getDeclaredField("instance"),
                TransactionStore.class.getDeclaredField("transactionId")}) {
            held.setAccessible(true);
            held.set(null, null);
        }
        JalvaTo.init(app, "demo-app", "demo-token");
        return RequestQueue.getInstance();
    }

    @Test
    public void bothClientsPostJsonWithToken() throws Exception {
        // Each client is called directly with a bare request, so both must POST to /stat/mobile/
        // plus the app id with the token header and return the server's {} answer with status 200.
        for (HttpClient client : new HttpClient[] {new URLConnectionClient(), new ApacheHttpClient()}) {
            ABResponse response = client.call(new ABRequest().setParameter(new Param().put("eventCategory", 1)));
            assertEquals(200, response.status);
            assertEquals("{}", response.body);
            JSONObject event = EventServer.next(1);
            assertEquals("POST", event.getString("method"));
            assertEquals("/stat/mobile/demo-app", event.getString("path"));
            assertEquals("demo-token", event.getString("token"));
        }
    }

    @Test
    public void unauthorizedEndsAsFailure() throws Exception {
        // With a wrong token the server answers 401; the test expects callAsync to report it as
        // status 1000, counted as one failure.
        JalvaTo.appToken = "wrong";
        final ABResponse[] answer = new ABResponse[1];
        ABRequest request = new ABRequest().setParameter(new Param().put("eventCategory", 1));
        request.callAsync((r, response) -> answer[0] = response);
        EventServer.until(() -> answer[0] != null);
        assertEquals(1000, answer[0].status);
        assertTrue(answer[0].isFailed());
        assertEquals(1, request.getFailCount());
        // Method names are checked as given, so lowercase post is refused.
        assertThrows(IllegalArgumentException.class, () -> request.setMethod("post"));
    }

    @Test
    public void offlineEventsWaitForConnectivityAndSurviveRestart() throws Exception {
        restart();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = shadowOf(cm);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the goal is held back: nothing reaches the server in 300 ms until
        // connectivity returns and its broadcast is handled on the main looper.
        connectivity.setActiveNetworkInfo(null);
        JalvaTo.goal("offline");
        assertNull(EventServer.next(102, 300));
        connectivity.setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(EventServer.next(102));

        // t9 goes straight into the preferences for the restart to load; the view is then queued
        // offline and the network returns without a broadcast, and the test expects the event
        // after the next restart, carrying the reloaded t9.
        prefs.edit().putString("transactionId", "t9").commit();
        restart();
        connectivity.setActiveNetworkInfo(null);
        JalvaTo.view(1, "Offline", null);
        connectivity.setActiveNetworkInfo(online);
        restart();
        assertEquals("t9", EventServer.next(105).getString("transactionId"));
    }

    @Test
    public void failedAnswersAreRetriedUpToMaxRetry() throws Exception {
        RequestQueue queue = restart();
        // Every answer is 500: if MAX_RETRY were 3 the goal would reach the server four times, the
        // first send and three retries, each retry made only once the failed request shows in the
        // stored queue; after the last, nothing more is sent.
        EventServer.status = 500;
        JalvaTo.goal("retry");
        for (int sent = 1; sent <= Constants.MAX_RETRY + 1; sent++) {
            assertNotNull(EventServer.next(102));
            EventServer.until(() -> !prefs.getString("queue", "[]").equals("[]"));
            queue.retrySending();
        }
        assertNull(EventServer.next(102, 300));
    }
}
