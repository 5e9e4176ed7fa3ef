package com.pelteno.insider.inapps;

import com.pelteno.insider.InsiderUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-app's JSON; a missing key throws, as JSONObject does. The form's settings are its
 * "form*" keys and the terms' its "terms*" keys.
 */
public class InAppSettings {

    private final JSONObject json;

    public InAppSettings(JSONObject json) {
        // The JSON is kept as given, so update and every read share it with the caller.
        this.json = json;
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public int getInt(String key) throws JSONException {
        return json.getInt(key);
    }

    public String getString(String key) throws JSONException {
        return json.getString(key);
    }

    public float getFloat(String key) throws JSONException {
        // Stored as a double and narrowed to float.
        return (float) json.getDouble(key);
    }

    /**
     * Merges the keys of the JSON text into the settings; a key present in both takes the new value.
     */
    public void update(String data) throws Exception {
        // Invalid text throws while parsing, before anything is merged.
        InsiderUtils.mergeJson(json, new JSONObject(data));
    }

    public FormConfig getFormConfig() {
        return new FormConfig();
    }

    public TermsConfig getTermsConfig() {
        return new TermsConfig();
    }

    public class FormConfig {
        public String getErrorMessage() {
            // The opt getters do not throw: a missing key gives "" or 0, and validation type 0
            // means no check.
            return json.optString("formErrorMessage");
        }

        /**
         * 1 email, 2 phone, anything else no check.
         */
        public int getValidationType() {
            return json.optInt("formValidationType");
        }

        public String getAttributeKey() {
            return json.optString("formAttributeKey");
        }
    }

    public class TermsConfig {
        public String getWarningMessage() {
            return json.optString("termsWarning");
        }
    }
}
