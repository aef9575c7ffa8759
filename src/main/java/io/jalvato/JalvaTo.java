/*
 * Entry point and shared static state of the SDK. init takes appId and appToken from manifest
 * meta-data or from arguments, stores the application context, and then starts the request layer,
 * the transaction store, the deep-link scan, the deferred check and background detection, in that
 * order. Package-private helpers describe the device (UUID, screen size, app version) for Api
 * payloads, caching the UUID and screen size after first use, and they all need context set by
 * init. The public goal and view methods forward events to Api, and goal also ends the current
 * transaction.
 */
package io.jalvato;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import io.jalvato.annotation.DeepLinkAnnotator;
import io.jalvato.networking.ABRequest;
import io.jalvato.routing.DeepLinkHandler;
import io.jalvato.routing.Router;

import java.util.UUID;

public class JalvaTo {
    /**
     * Set from getApplicationContext, so the stored context is the application one whatever the
     * caller passed.
     */
    private static Context context;
    public static String appId;
    public static String appToken;
    /**
     * Cache for getDeviceUuid; because it is public, a value assigned before the first call is
     * returned unchanged.
     */
    public static String uuid;

    /**
     * Zero width means the screen has not been measured yet; see getScreenSize.
     */
    private static int displayWidth;
    private static int displayHeight;
    private static double density;

    static boolean isDebugMode = false;

    /**
     * Defaults to the Router singleton, the same one DeepLinkAnnotator registers into; setHandler
     * replaces it.
     */
    private static DeepLinkHandler handler = Router.getInstance();

    static void init(Context applicationContext) {
        String appId;
        String appToken;
        try {
            // A null metaData bundle throws here and becomes the IllegalArgumentException below; a
            // bundle missing either key yields null, which initialize rejects with its own
            // message.
            ApplicationInfo ai = applicationContext.getPackageManager().getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            appId = ai.metaData.getString("io.jalvato.AppId");
            appToken = ai.metaData.getString("io.jalvato.AppToken");
        } catch (Exception e) {
            throw new IllegalArgumentException("You should register AppId and AppToken to AndroidManifest.xml as meta-data.");
        }
        initialize(applicationContext, appId, appToken);
    }

    public static void init(Context applicationContext, String appId, String appToken) {
        initialize(applicationContext, appId, appToken);
    }

    /**
     * Order matters here. The context and appId must be stored before ABRequest.init, which
     * appends appId to the endpoint. They must also be stored before Api.init, whose RequestQueue
     * constructor reads getContext(), and TransactionStore must be loaded before it too, because
     * that constructor loads the held queue only when a transaction id exists.
     */
    private static void initialize(Context applicationContext, String appId, String appToken) {
        // Both checks run before any field is assigned, so a rejected call leaves earlier state in
        // place.
        if (appId == null)
            throw new IllegalArgumentException("App ID was not given!");
        if (appToken == null)
            throw new IllegalArgumentException("App Token was not given!");

        context = applicationContext.getApplicationContext();
        JalvaTo.appId = appId;
        JalvaTo.appToken = appToken;

        ABRequest.init();
        TransactionStore.initAndLoad(applicationContext);
        Api.init();

        DeepLinkAnnotator.scanAndRegister(applicationContext);
        DeferredChecker.check(applicationContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            applicationContext.registerComponentCallbacks(new BackgroundDetector());
        }
    }

    public static void setHandler(DeepLinkHandler handler) {
        JalvaTo.handler = handler;
    }

    public static boolean isFromDeepLink(Activity activity) {
        // Only the presence of the "udl" extra is tested, not its value.
        return activity.getIntent() != null &&
                activity.getIntent().hasExtra("udl");
    }

    public static void goal(String goalLabel) {
        goal(goalLabel, null);
    }

    public static void goal(String goalLabel, String goalCategory) {
        goal(goalLabel, goalCategory, null);
    }

    public static void goal(String goalLabel, String goalCategory, String goalKey) {
        // Api builds the payload, and reads the transaction id into it, before the clear on the
        // next line, so the goal still carries the id; afterwards BackgroundDetector stops sending
        // background events until a new id is set.
        Api.goal(goalLabel, goalCategory, goalKey);
        TransactionStore.clearTransactionId();
    }

    /**
     * Reports a screen view; name and info are sent as given.
     */
    public static void view(int eventType, String screenName, String screenInfo) {
        Api.view(eventType, screenName, screenInfo);
    }

    public static void setDebugMode(boolean isDebug) {
        isDebugMode = isDebug;
    }

    public static Context getContext() {
        return context;
    }

    static DeepLinkHandler getHandler() {
        return handler;
    }

    /**
     * The "" + prefixes turn a null result into the text "null", so hashCode never fails. The
     * android id hash fills the high 64 bits, and the device id hash shifted left 32 bits fills
     * the upper half of the low 64 bits.
     */
    static String getDeviceUuid() {
        if (uuid == null) {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            final String tmDevice = "" + tm.getDeviceId();
            final String tmSerial = "" + tm.getSimSerialNumber();
            final String androidId = "" + Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

            // Masking the serial hash with 0xffffffffL stops sign extension: a hash of -1
            // contributes 0x00000000FFFFFFFF instead of all ones, which would overwrite the
            // device-id half.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
            uuid = deviceUuid.toString();
        }
        return uuid;
    }

    static String getScreenSize(boolean densityIndependent) {
        if (displayWidth == 0) {
            retrieveScreenSize();
        }

        // Density-independent sizes divide by density and truncate, so 720x1280 at density 1.5
        // gives "480x853", since 1280 / 1.5 = 853.33.
        return String.format("%dx%d",
                densityIndependent ? (int) (displayWidth / density) : displayWidth,
                densityIndependent ? (int) (displayHeight / density) : displayHeight);
    }

    private static void retrieveScreenSize() {
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        density = metrics.density;

        // getRealSize gives the full display size, including the area the system bars take, which
        // getMetrics may leave out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point realSize = new Point();
            d.getRealSize(realSize);
            displayWidth = realSize.x;
            displayHeight = realSize.y;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // raw size getters are hidden on these versions
            try {
                displayWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(d);
                displayHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(d);
            } catch (Exception ignored) {
                displayWidth = metrics.widthPixels;
                displayHeight = metrics.heightPixels;
            }
        } else {
            displayWidth = metrics.widthPixels;
            displayHeight = metrics.heightPixels;
        }
    }

    static String getAppVersion() {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
            // A lookup failure yields the four-letter text "null" rather than a null reference.
            return "null";
        }
    }
}
