package io.jalvato;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

/**
 * Receives the app's links, such as scheme://item/42?transactionId=t1&ref=mail: stores the
 * transaction id, reports the click and hands "item/42" with the query values to the handler.
 */
public class DeepLinkActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri link = getIntent().getData();
        if (link != null) {
            Bundle data = new Bundle();
            for (String name : link.getQueryParameterNames()) {
                data.putString(name, link.getQueryParameter(name));
            }
            String transactionId = data.getString("transactionId");
            if (transactionId != null) {
                TransactionStore.setTransactionId(transactionId);
            }
            Api.linkClicked();
            JalvaTo.getHandler().onLink(link.getHost() + link.getPath(), data, this);
        }
        finish();
    }
}
