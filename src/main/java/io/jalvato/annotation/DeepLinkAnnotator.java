/*
 * Reads the activities declared in the app's package, and for each class carrying @DeepLink,
 * registers every path in its value with the Router singleton, mapped to that class. An error on
 * one activity is logged and the loop continues with the next. An error fetching the package info,
 * or a null activities array, ends the whole scan with a log entry.
 */
package io.jalvato.annotation;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import io.jalvato.Logger;
import io.jalvato.routing.Router;

public class DeepLinkAnnotator {
    public static void scanAndRegister(Context context) {
        Router router = Router.getInstance();

        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            ActivityInfo[] activityInfos = packageInfo.activities;
            for (ActivityInfo info : activityInfos) {
                try {
                    // Loads the class by the fully qualified name the package manager reports.
                    Class activityClass = Class.forName(info.name);
                    DeepLink deepLinkAnnotation = (DeepLink) activityClass.getAnnotation(DeepLink.class);
                    if (deepLinkAnnotation != null && deepLinkAnnotation.value() != null) {
                        // An activity listing several paths is registered once per path.
                        for (String path : deepLinkAnnotation.value()) {
                            router.register(path, activityClass);
                            Logger.d("Found @DeepLink activity : %s => %s", path, activityClass.getSimpleName());
                        }
                    }
                } catch (Exception e) {
                    Logger.e("Failed to register an activity.", e);
                }
            }
        } catch (Exception e) {
            Logger.e("Failed to register an activity.", e);
        }
    }
}
