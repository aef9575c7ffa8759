/*
 * Represents one HTTP call to the stats endpoint, carrying a JSON payload plus default fields
 * added whenever the parameter is set or parsed. A single static HttpClient, chosen by API level,
 * does the transport. callAsync runs it on an AsyncTask and passes the ABResponse to the callback
 * on the main thread. toString yields the payload JSON, which RequestQueue stores and later
 * rebuilds with fromJson.
 */
package io.jalvato.networking;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import io.jalvato.JalvaTo;
import io.jalvato.Constants;
import io.jalvato.Logger;
import io.jalvato.Param;
import io.jalvato.TransactionStore;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ABRequest {
    /**
     * Holds the bare ENDPOINT until init appends appId, so a request built before init gets the
     * bare value.
     */
    private static String endpoint = Constants.ENDPOINT;
    private static final List<String> ALLOWED_METHODS = Arrays.asList("GET", "POST", "PUT", "DELETE");

    /**
     * Shared by all requests and created once; a later init keeps the existing client.
     */
    static HttpClient client;

    // instance fields
    private String method = "POST";
    private JSONObject param;
    /**
     * Copied from endpoint when the request is constructed, so a later init does not change
     * requests already built.
     */
    private String url;
    /**
     * Counts failed responses for this object; RequestQueue reads it to stop retrying. A request
     * rebuilt by fromJson starts again at 0.
     */
    private int failCount;

    /**
     * Call this after appId is set. The endpoint is ENDPOINT followed by appId, also when the SDK
     * is started again.
     */
    public static void init() {
        // Httpclient initialization
        if (client == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                client = new ApacheHttpClient();
            } else {
                client = new URLConnectionClient();
            }
        }
        // Endpoint initialization
        endpoint = Constants.ENDPOINT + JalvaTo.appId;
    }

    public static ABRequest fromJson(String jsonStr) throws JSONException {
        ABRequest request = new ABRequest();
        request.param = new JSONObject(jsonStr);
        // Re-adding the defaults overwrites any stored transactionId with the current one.
        request.fillDefaultParam();
        return request;
    }

    public ABRequest() {
        url = endpoint;
        param = new JSONObject();
    }

    private void fillDefaultParam() {
        try {
            // With no transaction, org.json's put of a null value removes the key, so
            // transactionId is left out of the payload.
            param.put("checkFunctionality", 0)
                    .put("sdkVersion", "M_A_v" + Constants.VERSION)
                    .put("transactionId", TransactionStore.getTransactionId())
                    .put("originUrl", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void callAsync(final Callback callback) {
        new AsyncTask<ABRequest, Void, ABResponse>() {
            @Override
            protected ABResponse doInBackground(ABRequest... params) {
                ABRequest request = params[0];

                Logger.d("Request    => %s", request.param);

                try {
                    ABResponse response = client.call(request);

                    Logger.d("└ Response => HTTP %d, %s", response.status, response.body);

                    // A 401 or 500 is turned into an exception so it is logged and reported as
                    // status 1000; any other failed response is returned as it came.
                    if (response.isFailed()) {
                        failCount ++;
                        if (response.status == 401)
                            throw new Exception("Unauthorized Error. Please reissue the app token in Dashboard.");
                        if (response.status == 500)
                            throw new Exception("Internal Server Error. Retrying in minutes.");
                    }
                    return response;
                } catch (Exception e) {
                    Logger.e("Request failed - " + request.param.toString(), e);
                    Log.e(Constants.LOG_TAG, e.getMessage(), e);
                    // The callback receives this synthetic status-1000 response in place of an
                    // HTTP result.
                    return new ABResponse(1000);
                }
            }

            @Override
            protected void onPostExecute(ABResponse response) {
                // Passes this same object, so a requeued request keeps its failCount.
                callback.done(ABRequest.this, response);
            }
        }.execute(this);
    }

    public ABRequest setParameter(Param param) {
        // Replaces the whole payload; the defaults are then added again.
        this.param = param.toJson();
        fillDefaultParam();
        return this;
    }

    public void setMethod(String method) {
        // The match is case-sensitive, so "post" is rejected; the default is POST.
        if (ALLOWED_METHODS.contains(method)) {
            this.method = method;
        } else {
            throw new IllegalArgumentException("method " + method + " does not exist!");
        }
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return this.url;
    }

    public String getParam() {
        return this.param.toString();
    }

    public int getFailCount() {
        return failCount;
    }

    @Override
    public String toString() {
        return param.toString();
    }

    public interface Callback {
        void done(ABRequest request, ABResponse response);
    }
}
