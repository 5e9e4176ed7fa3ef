/*
 * Tracks the device against stored geofences and reports each crossing to the server. onCreate
 * connects a Google API client, and onConnected subscribes locationListener to fused location
 * updates if fine-location permission is granted. Each fix is checked against every stored
 * geofence. A move in or out flips the stored flag and sends an enter or exit event, and its
 * push-eligibility flag is throttled through timestamps in the geofences SharedPreferences file,
 * which are pruned after each fix. onDestroy removes the subscription and disconnects.
 */
package com.pelteno.insider.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.pelteno.insider.Constants;
import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderUtils;
import com.pelteno.insider.config.Endpoint;
import com.pelteno.insider.location.GeofenceDatabase;
import com.pelteno.insider.model.LocationModel;

import java.sql.Timestamp;

import org.json.JSONObject;

public class InsiderPollService extends Service implements GoogleApiClient.ConnectionCallbacks {

    private Context context;
    private GoogleApiClient apiClient;
    private GeofenceDatabase geofenceStore;
    private SharedPreferences preferences;

    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            try {
                String identifier;
                Location geofenceLocation;
                // One timestamp serves every geofence in this fix and the pruning after it.
                Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                for (LocationModel geofence : geofenceStore.getGeofences()) {
                    identifier = geofence.getIdentifier();
                    // A bare Location holds the centre only so that distanceTo can give the
                    // distance in metres.
                    geofenceLocation = new Location("");
                    geofenceLocation.setLatitude(geofence.getLatitude());
                    geofenceLocation.setLongitude(geofence.getLongitude());

                    // Outside means strictly farther than the radius, and only a change between 0
                    // and 1 sends an event. Example: with radius 100, a distance of 150 and
                    // entered 1 give exit, while a distance of exactly 100 counts as inside.
                    if (location.distanceTo(geofenceLocation) > geofence.getRadius()) {
                        if (geofence.getEntered() == 1) {
                            geofenceStore.setExited(identifier);
                            sendGeofenceEvent(identifier, "exit", timestamp);
                        }
                    } else {
                        if (geofence.getEntered() == 0) {
                            geofenceStore.setEntered(identifier);
                            sendGeofenceEvent(identifier, "enter", timestamp);
                        }
                    }
                }
                removeExpiredEntries(timestamp);
            } catch (Exception e) {
                Insider.Instance.putLog(e);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            context = getApplicationContext();
            // The client connects asynchronously, and location work begins only in onConnected.
            apiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this)
                    .addApi(LocationServices.API).build();
            apiClient.connect();
            geofenceStore = new GeofenceDatabase(context);
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {
            // Without the permission no updates are requested, and nothing asks again until the
            // client connects again.
            if (ActivityCompat.checkSelfPermission(context, Manifest
                    .permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, createLocationRequest(), locationListener);
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * The interval is taken as seconds and converted to ms, so 60 gives 60000 ms for both the
     * normal and the fastest interval. A value of 0 or less leaves the request at its defaults.
     */
    protected LocationRequest createLocationRequest() {
        LocationRequest request = new LocationRequest();
        try {
            if (Constants.locationUpdateInterval > 0) {
                request.setInterval(Constants.locationUpdateInterval * 1000);
                request.setFastestInterval(Constants.locationUpdateInterval * 1000);
                request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
        return request;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Updates are removed only from a connected client; a client still connecting is
            // disconnected all the same.
            if (apiClient != null) {
                if (apiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
                }
                apiClient.disconnect();
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    // A transition counts as eligible for push at most once per identifier and status every 24 hours.
    private void sendGeofenceEvent(String identifier, final String status, Timestamp timestamp) {
        JSONObject jsonObject = new JSONObject();
        try {
            boolean eligible = false;
            // The key joins identifier and status, for example gate-enter. A missing key reads as
            // 0, so a first event is eligible. The timestamp is saved only when the event is
            // eligible, so the 86400000 ms window runs from the last eligible event.
            String key = identifier + "-" + status;
            if (timestamp.getTime() - getPreferences().getLong(key, 0) > 86400000) {
                getPreferences().edit().putLong(key, timestamp.getTime()).apply();
                eligible = true;
            }
            jsonObject.put("partner_name", Constants.partnerName);
            jsonObject.put("udid", InsiderUtils.getUdid(this));
            jsonObject.put("identifier", identifier);
            jsonObject.put("status", status);
            jsonObject.put("eligible_for_push", eligible);
            // The event is sent whether or not it is eligible, and the server's reply is not read.
            new AsyncTask<JSONObject, Void, String>() {
                @Override
                protected String doInBackground(JSONObject... params) {
                    String endpointUrl = InsiderUtils.getEndpoint(context,
                            new String[]{"insider_custom_endpoint", "insider_custom_geofences_notify",
                            "insider_get_geofences_notify"});
                    return InsiderUtils.sendRequest(endpointUrl, params[0], context, false, Endpoint.GEOFENCE_NOTIFY);
                }
            }.execute(jsonObject);
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * Drops every stored timestamp older than 86400000 ms; a dropped key reads as 0 again, so
     * eligibility does not change.
     */
    private void removeExpiredEntries(Timestamp timestamp) {
        try {
            for (String key : getPreferences().getAll().keySet()) {
                if (timestamp.getTime() - getPreferences().getLong(key, 0) > 86400000) {
                    getPreferences().edit().remove(key).apply();
                }
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    private SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = getApplicationContext().getSharedPreferences("geofences", Context.MODE_PRIVATE);
        }
        return preferences;
    }
}
