/*
 * Fetches proof-view data for an activity without blocking the UI thread. A background task builds
 * the standard request payload, merges in the caller's data and posts it. The reply is parsed on
 * the main thread and handed to the callback. The callback runs only when the reply parses to a
 * JSON object; otherwise it is skipped, and exceptions are logged.
 */
package com.pelteno.insider.proof;

import android.app.Activity;
import android.os.AsyncTask;

import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderUtils;
import com.pelteno.insider.config.Endpoint;

import org.json.JSONObject;

public class ProofViewFetcher {

    public static void fetch(final Activity activity, final JSONObject data, final ProofViewCallback callback) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                String endpointUrl = InsiderUtils.getEndpoint(activity, new String[]{"insider_custom_endpoint",
                        "insider_custom_proof_view", "insider_proof_view"});

                try {
                    JSONObject jsonObject = InsiderUtils.getRequestPayload(activity, false);
                    // The caller's data is merged into the base payload from getRequestPayload
                    // before the request is sent.
                    InsiderUtils.mergeJson(jsonObject, data);
                    return InsiderUtils.sendRequest(endpointUrl, jsonObject, activity, false, Endpoint.PROOF);
                } catch (Exception e) {
                    Insider.Instance.putLog(e);
                }
                return null;
            }

            // Runs on the main thread, so the callback may touch the activity's views.
            @Override
            protected void onPostExecute(String s) {
                try {
                    JSONObject response = InsiderUtils.parseJson(s);
                    if (response == null) {
                        return;
                    }
                    callback.onResult(response);
                } catch (Exception e) {
                    Insider.Instance.putLog(e);
                }
            }
        }.execute();
    }

    public interface ProofViewCallback {
        void onResult(JSONObject result);
    }
}
