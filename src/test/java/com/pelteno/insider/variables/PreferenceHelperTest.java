/*
 * Checks, under Robolectric, how PreferenceHelper stores dynamic variables in the "Insider" shared
 * preferences, reading each result straight from that file. Campaign variables are expected to be
 * saved one key per variable name and removed by name. A debug variable saved while debug mode is
 * on must take precedence over live campaign data and must outlast removal. Debug variables sent
 * while debug mode is off must leave no trace.
 */
package com.pelteno.insider.variables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = context.getSharedPreferences("Insider", Context.MODE_PRIVATE);

    /**
     * Builds a payload of one campaign, content 5 and variant 2, holding a single variable, so
     * each test can check that both ids travel with the value.
     */
    private static JSONArray campaign(String name, Object value) throws Exception {
        return new JSONArray().put(new JSONObject().put("content_id", 5).put("variant_id", 2)
                .put("variables", new JSONArray().put(new JSONObject().put("variable_name", name).put("new_value", value))));
    }

    @Test
    public void savedVariablesAreFlattenedAndRemovedByName() throws Exception {
        PreferenceHelper.saveVariables(context, campaign("banner", "red"));

        // The entry is expected as a JSON string under the variable's own name, with the
        // campaign's ids copied beside new_value rather than nested.
        JSONObject saved = new JSONObject(preferences.getString("banner", null));
        assertEquals(5, saved.getInt("content_id"));
        assertEquals(2, saved.getInt("variant_id"));
        assertEquals("red", saved.getString("new_value"));

        PreferenceHelper.removeVariables(context, new JSONArray().put("banner"));
        assertFalse(preferences.contains("banner"));
    }

    @Test
    public void debugVariableWinsOverLiveDataAndSurvivesRemoval() throws Exception {
        // Debug mode is a plain boolean in the same preferences; without it the debug save below
        // is expected to do nothing, as the last test shows.
        preferences.edit().putBoolean("debug_mode", true).apply();
        PreferenceHelper.saveDebugVariables(context, new JSONArray()
                .put(new JSONObject().put("variable_name", "banner").put("new_value", "debug")).toString());

        PreferenceHelper.saveVariables(context, campaign("banner", "live"));
        // The live save comes after the debug one, so "debug" surviving proves that saveVariables
        // skips names already held by debug data.
        assertEquals("debug", new JSONObject(preferences.getString("banner", null)).getString("new_value"));

        PreferenceHelper.removeVariables(context, new JSONArray().put("banner"));
        // The debug entry must stay, so removal by name has to leave debug-sourced variables
        // alone.
        assertTrue(preferences.contains("banner"));
    }

    @Test
    public void debugVariablesAreIgnoredOutsideDebugMode() throws Exception {
        // Robolectric gives each test a fresh application and empty preferences, so debug_mode is
        // unset here.
        PreferenceHelper.saveDebugVariables(context, new JSONArray()
                .put(new JSONObject().put("variable_name", "banner").put("new_value", "debug")).toString());
        assertFalse(preferences.contains("banner"));
        // Both the variable's key and the test_contents key must be absent, so nothing at all may
        // be written outside debug mode.
        assertFalse(preferences.contains("test_contents"));
    }
}
