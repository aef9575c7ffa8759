package io.jalvato;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.jalvato.networking.ABRequest;
import io.jalvato.networking.ABResponse;

import org.json.JSONObject;

/**
 * Asks the event server whether a link was clicked before the app was installed, and opens the
 * link it answers with.
 */
class DeferredChecker {
    static void check(final Context context) {
        // No referring link is known on the device: the server matches the deferred key.
        Api.deferredCheck(null, new ABRequest.Callback() {
            @Override
            public void done(ABRequest request, ABResponse response) {
                if (response.isFailed()) {
                    return;
                }
                try {
                    JSONObject body = new JSONObject(response.body);
                    if (body.has("link")) {
                        String link = body.getString("link");
                        Logger.d("Deferred link found : %s", link);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link), context, DeepLinkActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    Logger.e("Failed to read the deferred link.", e);
                }
            }
        });
    }
}
