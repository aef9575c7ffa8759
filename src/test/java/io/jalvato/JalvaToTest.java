/*
 * Tests the SDK as an app uses it, against the local EventServer: setup from code and from the
 * manifest, links routed to activities, the transaction id kept across link clicks and goals, the
 * event each feature sends by category, the deferred link and debug logging. Each test starts with
 * an empty server answering 200, debug mode off and Router as the handler.
 */
package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import io.jalvato.example.ItemActivity;
import io.jalvato.networking.ABRequest;
import io.jalvato.routing.Router;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The SDK's features as an app uses them: the host app of src/test/AndroidManifest.xml has
 * started the SDK through JalvaToApplication before each test.
 */
@RunWith(RobolectricTestRunner.class)
public class JalvaToTest {
    private Application app;

    /**
     * Runs before each test, so a handler installed by one test or debug mode turned on by another
     * does not carry over.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        EventServer.reset();
        JalvaTo.setDebugMode(false);
        JalvaTo.setHandler(Router.getInstance());
    }

    /** Opens a link as Android does, and gives the activity it started, if any. */
    private Intent open(Intent link) {
        Robolectric.buildActivity(DeepLinkActivity.class, link).create();
        // DeepLinkActivity finishes inside onCreate, so create alone runs the whole link; the
        // shadow then gives the intent it started, or null when nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent open(String link) {
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    @Test
    public void initInCode() {
        // Setup in code replaces the manifest's id and token, and the id ends each request's URL;
        // a null id or a null token is refused with IllegalArgumentException.
        JalvaTo.init(app, "id1", "token1");
        assertSame(app, JalvaTo.getContext());
        assertEquals("token1", JalvaTo.appToken);
        assertEquals(Constants.ENDPOINT + "id1", new ABRequest().getUrl());
        assertThrows(IllegalArgumentException.class, () -> JalvaTo.init(app, null, "token1"));
        assertThrows(IllegalArgumentException.class, () -> JalvaTo.init(app, "id1", null));
    }

    @Test
    public void initFromManifest() {
        assertTrue(app instanceof JalvaToApplication);
        assertSame(app, JalvaTo.getContext());
        assertEquals("demo-app", JalvaTo.appId);
        assertEquals("demo-token", JalvaTo.appToken);
        // Clearing the app's meta-data leaves init(Context) with no AppId or AppToken to read,
        // which must end in IllegalArgumentException.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = null;
        assertThrows(IllegalArgumentException.class, () -> JalvaTo.init(app));
    }

    @Test
    public void linkOpensMatchedActivity() {
        // ItemActivity's route item/{{id}} gives the extra id = "42", and the query value ref =
        // "mail" arrives as its own extra.
        Intent started = open("example://item/42?transactionId=t1&ref=mail");
        assertEquals(ItemActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("42", started.getStringExtra("id"));
        assertEquals("mail", started.getStringExtra("ref"));
        // isFromDeepLink is asked about an activity built from the started intent, so whatever
        // marks it must travel in that intent.
        assertTrue(JalvaTo.isFromDeepLink(Robolectric.buildActivity(ItemActivity.class, started).get()));
        assertNull(open("example://nothing/here"));
    }

    @Test
    public void registeredRouteAndOwnHandler() {
        // A route registered at run time on the shared Router matches like an annotated one, with
        // {{code}} naming the extra.
        Router.getInstance().register("promo/{{code}}", ItemActivity.class);
        assertEquals("x1", open("example://promo/x1").getStringExtra("code"));

        final List<String> links = new ArrayList<>();
        // With its own handler set the SDK starts nothing: the lambda gets host plus path,
        // item/42, and the query values in the bundle, so it records item/42?ad.
        JalvaTo.setHandler((url, data, context) -> links.add(url + "?" + data.getString("ref")));
        assertNull(open("example://item/42?ref=ad"));
        assertEquals("[item/42?ad]", links.toString());
    }

    @Test
    public void linkClickKeepsTransactionAndSends101() throws Exception {
        // One click keeps t1 in memory and in the SDK's preferences, then reports event 101
        // carrying it, with clientData holding the device model and app version.
        open("example://item/42?transactionId=t1");
        assertEquals("t1", TransactionStore.getTransactionId());
        assertEquals("t1", app.getSharedPreferences(Constants.PREFS, 0).getString("transactionId", null));
        JSONObject event = EventServer.next(101);
        assertEquals("t1", event.getString("transactionId"));
        assertEquals(Build.MODEL, event.getJSONObject("clientData").getString("deviceType"));
        assertEquals("1.0", event.getJSONObject("clientData").getString("appVersion"));
    }

    @Test
    public void transactionExpiresAfterOneDay() {
        SharedPreferences prefs = app.getSharedPreferences(Constants.PREFS, 0);
        // Stored 23 hours ago the id survives a reload; moved back to 24 hours it is dropped and
        // its key removed, so the cutoff lies between the two, with a full day already expired.
        long hour = 60 * 60 * 1000;
        prefs.edit().putString("transactionId", "old")
                .putLong("storedAt", System.currentTimeMillis() - 23 * hour).commit();
        TransactionStore.initAndLoad(app);
        assertEquals("old", TransactionStore.getTransactionId());

        prefs.edit().putLong("storedAt", System.currentTimeMillis() - 24 * hour).commit();
        TransactionStore.initAndLoad(app);
        assertNull(TransactionStore.getTransactionId());
        assertFalse(prefs.contains("transactionId"));
    }

    @Test
    public void goalCarriesTransactionThenEndsIt() throws Exception {
        // A goal sends event 102 with the current transaction and clears it at once; a goal
        // category and key not given reach the server as empty strings.
        TransactionStore.setTransactionId("t5");
        JalvaTo.goal("signup");
        assertNull(TransactionStore.getTransactionId());
        JSONObject event = EventServer.next(102);
        assertEquals("t5", event.getString("transactionId"));
        JSONObject data = event.getJSONObject("clientData");
        assertEquals("signup", data.getString("goalLabel"));
        assertEquals("", data.getString("goalCategory"));
        assertEquals("", data.getString("goalKey"));
    }

    @Test
    public void backgroundOnlyWhenUiHiddenWithTransaction() throws Exception {
        // The first UI_HIDDEN has no transaction and RUNNING_LOW is another level, so only the
        // second UI_HIDDEN sends 103: exactly one, carrying t6, with none following within 300 ms.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        TransactionStore.setTransactionId("t6");
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals("t6", EventServer.next(103).getString("transactionId"));
        assertNull(EventServer.next(103, 300));
    }

    @Test
    public void deferredLinkIsOpened() throws Exception {
        // The server answers the 104 check with this link; the check's clientData carries a
        // deferredKey holding the app id.
        EventServer.deferredLink = "example://item/7?transactionId=d1";
        DeferredChecker.check(app);
        assertEquals("demo-app", EventServer.next(104).getJSONObject("clientData")
                .getJSONObject("deferredKey").getString("appId"));
        // The answer reaches its callback through the main looper, so until idles it while waiting
        // for the started activity.
        EventServer.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), link.getComponent().getClassName());
        // The checker starts the activity from the application context, which Android allows only
        // with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((link.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Opened, the deferred intent routes like a clicked link: ItemActivity gets id 7 and d1
        // becomes the transaction.
        assertEquals("7", open(link).getStringExtra("id"));
        assertEquals("d1", TransactionStore.getTransactionId());
    }

    @Test
    public void screenView() throws Exception {
        // The first argument arrives as eventType and the name inside clientData.
        JalvaTo.view(2, "Home", null);
        JSONObject event = EventServer.next(105);
        assertEquals(2, event.getInt("eventType"));
        assertEquals("Home", event.getJSONObject("clientData").getString("name"));
    }

    @Test
    public void debugLinesOnlyInDebugMode() {
        // Logger.d drops lines while debug mode is off, so only the line after setDebugMode(true)
        // appears under the SDK's tag, formatted with its argument.
        Logger.d("hidden %d", 1);
        JalvaTo.setDebugMode(true);
        Logger.d("shown %d", 2);
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Constants.LOG_TAG)) {
            lines.add(item.msg);
        }
        assertTrue(lines.contains("shown 2"));
        assertFalse(lines.contains("hidden 1"));
    }
}
