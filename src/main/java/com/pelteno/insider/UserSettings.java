/*
 * Stores the location as strings in the "insider_user" preferences, the same file that holds the
 * udid, and reads latitude and longitude back as doubles.
 */
package com.pelteno.insider;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's last resolved location, kept in preferences so a later tracker can fetch with it.
 */
public class UserSettings {

    private final Context context;
    private final SharedPreferences preferences;

    public UserSettings(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("insider_user", Context.MODE_PRIVATE);
    }

    public Context getContext() {
        return context;
    }

    /**
     * 0 until a location is stored, 1 after.
     */
    public int getLocationState() {
        // The state depends only on whether "latitude" exists; a null latitude passed to
        // setLocation removes the key, which brings the state back to 0.
        return preferences.contains("latitude") ? 1 : 0;
    }

    public double getLatitude() {
        // Reads 0.0 while unset; a stored string that is not a number throws
        // NumberFormatException.
        return Double.parseDouble(preferences.getString("latitude", "0"));
    }

    public double getLongitude() {
        return Double.parseDouble(preferences.getString("longitude", "0"));
    }

    public void setLocation(String latitude, String longitude, String city, String country) {
        preferences.edit().putString("latitude", latitude).putString("longitude", longitude)
                .putString("city", city).putString("country", country).apply();
    }
}
