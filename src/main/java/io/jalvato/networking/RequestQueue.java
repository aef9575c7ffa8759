/*
 * Sends requests when the network is up and otherwise holds them in failQueue. failQueue is
 * mirrored to the "queue" preference as a JSON array of request JSON strings, in the same
 * preferences file TransactionStore uses, so held requests survive a restart. The constructor
 * reloads and resends that saved queue, but only when a transaction id exists. Failed responses
 * return to the queue through responseCallback. reconnectReceiver retries once connectivity
 * returns and then unregisters itself.
 */
package io.jalvato.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.jalvato.JalvaTo;
import io.jalvato.Constants;
import io.jalvato.Logger;
import io.jalvato.TransactionStore;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;

/**
 * Lazy singleton holding pending and failed requests in memory. The constructor needs JalvaTo's
 * context to be set already.
 */
public class RequestQueue {
    private static final IntentFilter RECONNECT_INTENT = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    private static RequestQueue instance;

    public static RequestQueue getInstance() {
        if (instance == null)
            instance = new RequestQueue();
        return instance;
    }

    private Context context;
    private ConnectivityManager cm;
    private SharedPreferences prefs;
    /**
     * FIFO, so held requests are resent in the order they were added.
     */
    private Queue<ABRequest> failQueue = new LinkedBlockingQueue<>();

    private RequestQueue() {
        context = JalvaTo.getContext();
        prefs = context.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE);
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a transaction id the saved queue is not loaded; the next saveOfflineQueue
        // replaces it with the in-memory contents.
        if(TransactionStore.getTransactionId() == null) {
            return;
        }

        loadOfflineQueue();

        if (!failQueue.isEmpty()) {
            retrySending();
        }
    }

    private void loadOfflineQueue() {
        try {
            // The "[]" default gives an empty queue on first run; each element is a request's JSON
            // text.
            JSONArray jQueue = new JSONArray(prefs.getString("queue", "[]"));
            for (int i = 0, c = jQueue.length(); i < c; i++) {
                // A bad entry ends the loop, and the entries loaded before it are kept.
                failQueue.add(ABRequest.fromJson(jQueue.get(i).toString()));
            }
        } catch (Exception e) {
            Logger.e("Failed to load offline request queue", e);
        }
    }

    /**
     * Keeps the "queue" preference in step with failQueue, in the form loadOfflineQueue reads.
     */
    private void saveOfflineQueue() {
        JSONArray jQueue = new JSONArray();
        for (ABRequest request : failQueue) {
            jQueue.put(request.toString());
        }
        prefs.edit().putString("queue", jQueue.toString()).apply();
    }

    void retrySending() {
        ABRequest req;
        // Polling drains the queue before any send completes, so the save below writes only what
        // was skipped; failures come back later through responseCallback.
        while ((req = failQueue.poll()) != null) {
            // failCount only grows on failure, so a request can be sent with counts 0 to 5, six
            // tries in all, and is dropped for good once it reaches 6.
            if (req.getFailCount() > Constants.MAX_RETRY) {
                continue;
            }
            req.callAsync(responseCallback);
        }
        saveOfflineQueue();
        Logger.d("Retry sending all request");
    }

    public void enqueue(ABRequest request) {
        // Offline: the request is held and saved, and the receiver waits for connectivity. Online:
        // the request is sent now, and anything held is flushed after it.
        if (!isNetworkConnected()) {
            failQueue.add(request);
            saveOfflineQueue();
            context.registerReceiver(reconnectReceiver, RECONNECT_INTENT);
            Logger.d("Internet is not connected - pending request. [waitingQueueLength=%d]", failQueue.size());
        } else {
            request.callAsync(responseCallback);
            if (!failQueue.isEmpty()) {
                retrySending();
            }
        }
    }

    private boolean isNetworkConnected() {
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A connection still being set up counts as connected; a send that then fails comes back
        // through responseCallback.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }


    private final ABRequest.Callback responseCallback = new ABRequest.Callback() {
        @Override
        public void done(ABRequest request, ABResponse response) {
            // Only failed requests are requeued and saved at once; successful ones are discarded.
            if (response.isFailed()) {
                failQueue.add(request);
                saveOfflineQueue();
            }
        }
    };

    private final BroadcastReceiver reconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (isNetworkConnected()) {
                Logger.d("Internet reconnected!");
                retrySending();
                // The receiver unregisters only after it sees a connection, so broadcasts that
                // still show no network leave it listening.
                context.unregisterReceiver(this);
            }
        }
    };
}
