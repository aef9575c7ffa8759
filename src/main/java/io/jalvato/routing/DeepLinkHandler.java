package io.jalvato.routing;

import android.content.Context;
import android.os.Bundle;

/**
 * Opens a link's path ("item/42") with its query values. Router is the default; an app may set its
 * own with JalvaTo.setHandler.
 */
public interface DeepLinkHandler {
    void onLink(String url, Bundle data, Context context);
}
