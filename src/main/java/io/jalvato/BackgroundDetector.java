/*
 * Sends one background event through Api when the system trims memory at the UI-hidden level while
 * a transaction id is held; the other callbacks do nothing.
 */
package io.jalvato;

import android.annotation.TargetApi;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class BackgroundDetector implements ComponentCallbacks2 {
    @Override
    public void onTrimMemory(int level) {
        if (TransactionStore.getTransactionId() != null && level == TRIM_MEMORY_UI_HIDDEN) {
            Api.background();
            Logger.d("App is on background.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) { }

    @Override
    public void onLowMemory() { }
}
