/*
 * Builds each analytics event as a nested Param payload with eventCategory, eventType, clientData
 * and an empty additionalData, and hands it to a new ABRequest. Goal, background, screen-view and
 * link-click events go through the shared RequestQueue, which sends them now or holds them while
 * offline. deferredCheck sends directly with callAsync so its caller's callback receives the
 * server response. init must run before any queued event, because queue stays null until then.
 */
package io.jalvato;

import android.os.Build;

import io.jalvato.networking.ABRequest;
import io.jalvato.networking.RequestQueue;

class Api {
    /**
     * Null until init; every event method except deferredCheck dereferences it.
     */
    private static RequestQueue queue;


    /**
     * Must run after JalvaTo has stored its context, because the RequestQueue constructor reads
     * it.
     */
    static void init() {
        queue = RequestQueue.getInstance();
    }

    static void linkClicked() {
        Param clientData = new Param();
        clientData.put("deviceType", Build.MODEL);
        clientData.put("mobileUUID", JalvaTo.getDeviceUuid());
        clientData.put("appVersion", JalvaTo.getAppVersion());
        // The release is appended with no space, so release "4.4" is sent as "Android4.4".
        clientData.put("osVersion", "Android" + Build.VERSION.RELEASE);
        // Raw pixel size, for example "1080x1920".
        clientData.put("screenSize", JalvaTo.getScreenSize(false));

        queue.enqueue(new ABRequest().setParameter(new Param()
                .put("eventCategory", 101)
                .put("eventType", 0)
                .put("clientData", clientData)
                .put("additionalData", new Param()))
        );
    }

    static void goal(String goalLabel, String goalCategory, String goalKey) {
        Param clientData = new Param();
        clientData.put("mobileUUID", JalvaTo.getDeviceUuid());

        // Null arguments become empty strings so every goal field is always present, unlike view,
        // which passes its values unchanged.
        clientData.put("goalKey", goalKey != null ? goalKey : "");
        clientData.put("goalCategory", goalCategory != null ? goalCategory : "");
        clientData.put("goalLabel", goalLabel != null ? goalLabel : "");

        queue.enqueue(new ABRequest().setParameter(new Param()
                .put("eventCategory", 102)
                .put("eventType", 1)
                .put("clientData", clientData)
                .put("additionalData", new Param()))
        );
    }

    static void background() {
        Param clientData = new Param();
        clientData.put("mobileUUID", JalvaTo.getDeviceUuid());
        queue.enqueue(new ABRequest().setParameter(new Param()
                .put("eventCategory", 103)
                .put("eventType", 0)
                .put("clientData", clientData)
                .put("additionalData", new Param()))
        );
    }

    /**
     * The deferred key describes the device with a density-independent screen size, so a 1080x1920
     * screen at density 3.0 is sent as "360x640"; the referring link goes in the top-level "uuid"
     * field.
     */
    static void deferredCheck(String referringLink, ABRequest.Callback callback) {
        // first make deferred key
        Param deferredKey = new Param();
        deferredKey.put("screenSize", JalvaTo.getScreenSize(true));
        deferredKey.put("appId", JalvaTo.appId);
        deferredKey.put("mobileUUID", JalvaTo.getDeviceUuid());
        deferredKey.put("appVersion", JalvaTo.getAppVersion());
        deferredKey.put("deviceType", Build.MODEL);
        deferredKey.put("osVersion", "Android" + Build.VERSION.RELEASE);

        Param clientData = new Param();
        clientData.put("deferredKey", deferredKey);
        clientData.put("mobileUUID", JalvaTo.getDeviceUuid());

        ABRequest request = new ABRequest().setParameter(new Param()
                .put("uuid", referringLink)
                .put("eventCategory", 104)
                .put("eventType", 1)
                .put("clientData", clientData)
                .put("additionalData", new Param()));
        // Because this skips the queue, it is never held offline or retried; a transport error
        // reaches the callback as the status-1000 response ABRequest builds.
        request.callAsync(callback);
    }

    /**
     * The caller chooses eventType here, while the other events fix theirs.
     */
    static void view(int eventType, String screenName, String screenInfo) {
        Param clientData = new Param();
        clientData.put("mobileUUID", JalvaTo.getDeviceUuid());
        clientData.put("name", screenName);
        clientData.put("info", screenInfo);

        queue.enqueue(new ABRequest().setParameter(new Param()
                .put("eventCategory", 105)
                .put("eventType", eventType)
                .put("clientData", clientData)
                .put("additionalData", new Param())));
    }
}
