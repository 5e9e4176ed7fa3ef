package com.pelteno.insider;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's single entry point: logging, deep-link data handed to the app and user attributes.
 */
public enum Insider {
    Instance;

    /**
     * Filled by the SDK and read by the app. A key put twice keeps only the last value.
     */
    private final HashMap<String, String> deepLinkingData = new HashMap<>();
    private Context context;

    /**
     * Keeps the application context, so user attributes can be stored in the SDK's preferences.
     */
    public void init(Context context) {
        // The application context, not the caller's, so this singleton keeps no activity alive.
        this.context = context.getApplicationContext();
    }

    public void putLog(Exception e) {
        Log.e("Insider", String.valueOf(e), e);
    }

    public void putDeepLinkingData(String key, String value) {
        deepLinkingData.put(key, value);
    }

    /**
     * Read by the app's deep-link activity.
     */
    public HashMap<String, String> getDeepLinkingData() {
        return deepLinkingData;
    }

    /**
     * Values are stored as String.valueOf text, so types are lost and a null value becomes "null".
     * If init has not run, context is null and the failure is only logged.
     */
    public void setUserAttributes(HashMap<String, Object> attributes) {
        try {
            android.content.SharedPreferences.Editor editor = context.getSharedPreferences("insider_user_attributes",
                    Context.MODE_PRIVATE).edit();
            for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
                editor.putString(attribute.getKey(), String.valueOf(attribute.getValue()));
            }
            editor.apply();
        } catch (Exception e) {
            putLog(e);
        }
    }
}
