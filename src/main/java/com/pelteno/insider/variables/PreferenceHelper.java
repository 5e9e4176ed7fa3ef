/*
 * Persists content variables as JSON strings in the "Insider" SharedPreferences file, keyed by
 * variable name. The name stored under "test_contents" is protected: saveVariables and
 * removeVariables skip that key, so only saveDebugVariables, which writes it while debug_mode is
 * true, can change it. Each method reassigns the shared static preferences field before using it,
 * and exceptions are logged instead of thrown.
 */
package com.pelteno.insider.variables;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreferenceHelper {

    public static SharedPreferences preferences;

    public static void saveDebugVariables(Context ctx, String msg) {
        try {
            preferences = ctx.getSharedPreferences("Insider", Context.MODE_PRIVATE);
            final boolean isDebugEnabled = preferences.getBoolean("debug_mode", false);
            if (isDebugEnabled) {
                // msg must parse as a JSON array whose elements each carry a "variable_name"; a
                // bad element stops the loop, keeping the entries written before it.
                final JSONArray jsonArray = new JSONArray(msg);
                for (int i = 0; i < jsonArray.length(); i++) {
                    final JSONObject var = jsonArray.getJSONObject(i);
                    preferences.edit().putString(var.getString("variable_name"), var.toString()).apply();
                    // Overwritten on every pass, so with elements X then Y the protected name ends
                    // up as Y.
                    preferences.edit().putString("test_contents", var.getString("variable_name")).apply();
                }
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    public static void removeVariables(Context ctx, JSONArray variableNames) {
        try {
            preferences = ctx.getSharedPreferences("Insider", Context.MODE_PRIVATE);
            for (int i = 0; i < variableNames.length(); i++) {
                final String name = variableNames.getString(i);
                // Names that are not stored are skipped.
                if (preferences.contains(name)) {
                    if (preferences.contains("test_contents")) {
                        String testContent = preferences.getString("test_contents", "");
                        // For example, with test_contents "promo" and names ["promo", "banner"],
                        // only "banner" is removed.
                        if (!testContent.equals(name)) {
                            preferences.edit().remove(name).apply();
                        }
                        continue;
                    }
                    preferences.edit().remove(name).apply();
                }
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    public static void saveVariables(Context context, JSONArray array) {
        try {
            preferences = context.getSharedPreferences("Insider", Context.MODE_PRIVATE);
            for (int i = 0; i < array.length(); i++) {
                final JSONObject var = array.getJSONObject(i);
                final int contentId = var.getInt("content_id");
                final int variantId = var.getInt("variant_id");
                final JSONArray jsonVariables = var.getJSONArray("variables");
                for (int y = 0; y < jsonVariables.length(); y++) {
                    final JSONObject varObj = jsonVariables.getJSONObject(y);
                    Map<String, Object> varMap = new HashMap<>();
                    varMap.put("content_id", contentId);
                    varMap.put("variant_id", variantId);
                    varMap.put("variable_name", varObj.getString("variable_name"));
                    // The new value is kept as its JSON type, such as number, string or object,
                    // rather than converted to a string.
                    varMap.put("new_value", varObj.get("new_value"));
                    // Stored form is a JSON object with content_id, variant_id, variable_name and
                    // new_value, keyed by the variable name.
                    final String savedValue = InsiderUtils.mapToJson(varMap).toString();

                    // A variable whose name matches the protected test name is not overwritten by
                    // regular content.
                    if (preferences.contains("test_contents")) {
                        String testContent = preferences.getString("test_contents", "");
                        if (!testContent.equals(varObj.getString("variable_name"))) {
                            preferences.edit().putString(varObj.getString("variable_name"), savedValue).apply();
                        }
                    } else {
                        preferences.edit().putString(varObj.getString("variable_name"), savedValue).apply();
                    }
                }
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }
}
