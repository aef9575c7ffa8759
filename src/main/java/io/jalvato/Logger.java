package io.jalvato;

import android.util.Log;

/**
 * The SDK's log, written under Constants.LOG_TAG only while debug mode is on.
 */
public class Logger {
    public static void d(String format, Object... args) {
        if (JalvaTo.isDebugMode) {
            // Without arguments the text is logged as it is, so a '%' in it is no format.
            Log.d(Constants.LOG_TAG, args.length == 0 ? format : String.format(format, args));
        }
    }

    public static void e(String message, Throwable throwable) {
        if (JalvaTo.isDebugMode) {
            Log.e(Constants.LOG_TAG, message, throwable);
        }
    }
}
