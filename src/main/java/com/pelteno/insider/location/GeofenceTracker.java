/*
 * Connects to the Google Play services location API and, once connected with fine-location
 * permission, either fetches geofences right away or first turns the device's last known location
 * into a city and country, stores them in UserSettings and then fetches. fetchGeofences sends the
 * user's coordinates and partner name to a geofence endpoint on a background task. It passes a
 * non-empty "geofences" array to GeofenceDatabase.replaceGeofences. The enabled and hasGeofences
 * flags gate fetching: enable() must have been called before fetchGeofences runs for any request
 * to be sent, and after a successful fetch later calls only stop InsiderPollService. Failures are
 * logged through Insider.Instance.putLog rather than thrown.
 */
package com.pelteno.insider.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationServices;
import com.pelteno.insider.Constants;
import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderUtils;
import com.pelteno.insider.UserSettings;
import com.pelteno.insider.config.Endpoint;
import com.pelteno.insider.services.InsiderPollService;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceTracker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<com.google.android.gms.common.api.Status> {

    /**
     * Becomes true only after a response with at least one geofence, and only setHasGeofences
     * changes it afterwards.
     */
    private boolean hasGeofences = false;
    private boolean enabled = false;
    private UserSettings userSettings;
    private Context context;
    private GoogleApiClient googleApiClient;

    public GeofenceTracker(UserSettings userSettings) {
        try {
            this.context = userSettings.getContext();
            this.userSettings = userSettings;
            this.googleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    private void fetchGeofences() {
        try {
            // Stops the poll service and sends nothing when tracking is disabled, geofences were
            // already received, or the stored location state is zero or negative.
            if (!enabled || hasGeofences || userSettings.getLocationState() <= 0) {
                try {
                    context.stopService(new Intent(context, InsiderPollService.class));
                } catch (Exception e) {
                    Insider.Instance.putLog(e);
                }
                return;
            }
            // The poll service only runs while geofences still have to be fetched.
            context.startService(new Intent(context, InsiderPollService.class));

            // A failure while filling the body is only logged, and the request still goes out with
            // whatever keys were added.
            final JSONObject body = new JSONObject();
            try {
                final JSONObject userLocation = new JSONObject();
                userLocation.put("latitude", userSettings.getLatitude());
                userLocation.put("longitude", userSettings.getLongitude());
                body.put("user_location", userLocation);
                body.put("partner_name", Constants.partnerName);
            } catch (Exception e) {
                Insider.Instance.putLog(e);
            }

            new AsyncTask<JSONObject, Void, String>() {
                @Override
                protected String doInBackground(JSONObject... params) {
                    // Runs off the main thread; the URL comes from InsiderUtils.getEndpoint given
                    // the three resource names in this order.
                    return InsiderUtils.sendRequest(InsiderUtils.getEndpoint(context, new String[]{
                                    "insider_custom_endpoint", "insider_custom_geofences", "insider_get_geofences"}),
                            params[0], context, false, Endpoint.GEOFENCE_GET);
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    try {
                        // Runs on the main thread; a null parse result or an empty "geofences"
                        // array leaves hasGeofences false, so a later fetchGeofences call sends
                        // the request again.
                        JSONObject response = InsiderUtils.parseJson(s);
                        if (response == null || response.getJSONArray("geofences").length() == 0) {
                            return;
                        }

                        // The flag is set before saving, so later fetches stop even if saving the
                        // geofences fails.
                        setHasGeofences(true);
                        saveGeofences(response.getJSONArray("geofences"));
                    } catch (JSONException e) {
                        Insider.Instance.putLog(e);
                    }
                }
            }.execute(body);
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    private void saveGeofences(JSONArray geofences) {
        try {
            // A new database helper is created for each save and closes its own connections.
            new GeofenceDatabase(context).replaceGeofences(geofences);
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    public void connect() {
        try {
            if (googleApiClient != null) {
                googleApiClient.connect();
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }


    @Override
    public void onResult(com.google.android.gms.common.api.Status status) {

    }

    public void setHasGeofences(boolean hasGeofences) {
        this.hasGeofences = hasGeofences;
    }

    public void enable() {
        this.enabled = true;
    }

    public void disconnect() {
        try {
            if (googleApiClient != null) {
                googleApiClient.disconnect();
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            // Without fine-location permission the callback returns without fetching anything.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // Geocoding happens only when user location tracking is on and the location state is
            // exactly zero; every other combination goes straight to fetchGeofences.
            if (!Constants.trackUserLocation || userSettings.getLocationState() != 0) {
                try {
                    fetchGeofences();
                } catch (Exception e) {
                    Insider.Instance.putLog(e);
                }
            } else {
                // getLastLocation returns null when no fix is available, and then neither the
                // location nor the geofences are updated.
                final Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (location == null) {
                    return;
                }
                // Coordinates are captured as strings here so the main-thread callback can store
                // them after geocoding.
                final String lat = String.valueOf(location.getLatitude());
                final String lng = String.valueOf(location.getLongitude());

                new AsyncTask<Void, Void, List<Address>>() {

                    @Override
                    protected List<Address> doInBackground(Void... params) {
                        try {
                            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                            try {
                                // Asks for at most one address; an I/O failure yields null, which
                                // onPostExecute treats as no result.
                                return geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                            } catch (IOException ioException) {
                                //Catch network or other I/O problems.
                                return null;
                            } catch (Exception ex) {
                                Insider.Instance.putLog(ex);
                            }
                        } catch (Exception e) {
                            Insider.Instance.putLog(e);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(List<Address> addresses) {
                        super.onPostExecute(addresses);
                        try {
                            // Without a usable first address, the location is not saved and
                            // geofences are not fetched.
                            if (addresses == null || addresses.size() <= 0 || addresses.get(0) == null) {
                                return;
                            }

                            // The administrative area of the first address is what gets stored as
                            // the city.
                            String city = addresses.get(0).getAdminArea();
                            String country = addresses.get(0).getCountryName();

                            userSettings.setLocation(lat, lng, city, country);
                            fetchGeofences();
                        } catch (Exception e) {
                            Insider.Instance.putLog(e);
                        }
                    }
                }.execute();
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
