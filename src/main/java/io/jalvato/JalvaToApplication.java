package io.jalvato;

import android.app.Application;

/**
 * Starts the SDK with the AppId and AppToken meta-data of the app's manifest. An app names it, or
 * a subclass, as its android:name.
 */
public class JalvaToApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        JalvaTo.init(this);
    }
}
