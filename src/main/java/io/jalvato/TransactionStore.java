/*
 * Keeps one transaction id in memory and in the shared preferences file, together with the time it
 * was stored. initAndLoad must run first, because prefs is null until then. It restores the id and
 * deletes it once a whole day has passed.
 */
package io.jalvato;

import android.content.Context;
import android.content.SharedPreferences;

public class TransactionStore {
    private static SharedPreferences prefs;
    private static String transactionId;

    static void initAndLoad(Context context) {
        prefs = context.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE);
        transactionId = prefs.getString("transactionId", null);
        if (transactionId != null) {
            Logger.d("TransactionId loaded : " + transactionId);

            // A missing timestamp defaults to now, so diff is 0 and the id is kept.
            long storedAt = prefs.getLong("storedAt", System.currentTimeMillis());

            // Integer division by 86,400,000 ms counts whole days, so 23 hours gives 0 and keeps
            // the id, while 25 hours gives 1 and clears it.
            long diff = (System.currentTimeMillis() - storedAt) / (60 * 60 * 24 * 1000);
            if (diff >= 1) {
                // expired. delete!
                Logger.d("Transaction exists but expired. deleting...");
                clearTransactionId();
            }
        }
    }

    static void setTransactionId(String tId) {
        transactionId = tId;
        prefs.edit().putString("transactionId", tId)
                .putLong("storedAt", System.currentTimeMillis())
                .apply();

        Logger.d("TransactionId saved : " + tId);
    }

    public static String getTransactionId() {
        return transactionId;
    }

    static void clearTransactionId() {
        prefs.edit().remove("transactionId")
                .remove("storedAt")
                .apply();
        transactionId = null;
    }
}
