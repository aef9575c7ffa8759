package io.jalvato.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import io.jalvato.DeepLinkActivity;
import io.jalvato.JalvaTo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The example app, run by hand against the event server's stand-in (see README.md), not a test.
 * Robolectric starts the host app of src/test/AndroidManifest.xml; this opens the link given as
 * -Dlink, takes the deferred link, reports a screen view, hides the UI and reports a goal.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @BeforeClass
    public static void debugMode() {
        ShadowLog.stream = System.out;
        JalvaTo.setDebugMode(true);
    }

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) {
            Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create();
        }
        settle(app);
        JalvaTo.view(0, "Main", "example");
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        JalvaTo.goal("example");
        settle(app);
    }

    /** Waits for the events sent so far and their answers, and starts what the SDK started. */
    private static void settle(Application app) throws InterruptedException {
        while (true) {
            CountDownLatch sent = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(sent::countDown);
            sent.await(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started == null) {
                return;
            }
            System.out.println("Started " + started.getComponent().getClassName() + " "
                    + (started.getData() != null ? started.getData() : started.getExtras()));
            if (started.getComponent().getClassName().equals(DeepLinkActivity.class.getName())) {
                Robolectric.buildActivity(DeepLinkActivity.class, started).create();
            }
        }
    }
}
