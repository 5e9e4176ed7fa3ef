/*
 * Runs GeofenceTracker and InsiderPollService against the local BackEnd, a simulated
 * LocationManager and a shadow geocoder. setUp writes the served geofence file with one area near
 * the simulated fix and one far away, and registers the address the geocoder returns. Tracker
 * tests enable then connect and wait until geofences appear in GeofenceDatabase; poll-service
 * tests seed the database, feed fixes and wait for enter and exit events the back end records. The
 * sweep test writes eligibility times straight into the geofences preferences.
 */
package com.pelteno.insider.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.pelteno.insider.BackEnd;
import com.pelteno.insider.Constants;
import com.pelteno.insider.UserSettings;
import com.pelteno.insider.model.LocationModel;
import com.pelteno.insider.services.InsiderPollService;
import com.pelteno.insider.stubs.ShadowDeviceGeocoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTrackerTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    private final GeofenceDatabase database = new GeofenceDatabase(context);

    @Before
    public void setUp() throws Exception {
        // Static settings shared with the code under test, so they are set again before each test.
        Constants.partnerName = "shop";
        Constants.locationUpdateInterval = 1;
        // The back end filters this list by the location it is sent: the first test expects only
        // office near 41.05, 29.01 and the third only far near 39.92, 32.85.
        Files.write(BackEnd.file("geofences.json").toPath(), ("{\"geofences\":["
                + "{\"identifier\":\"office\",\"radius\":200,\"latitude\":41.0438,\"longitude\":29.0094},"
                + "{\"identifier\":\"far\",\"radius\":200,\"latitude\":39.9208,\"longitude\":32.8541}]}").getBytes());
        Address address = new Address(Locale.US);
        address.setLatitude(41.04);
        address.setLongitude(29.0);
        address.setAdminArea("Istanbul");
        address.setCountryName("Turkey");
        // Lets the tracker's reverse geocoding find Istanbul, which the first test expects saved
        // as the city.
        ShadowDeviceGeocoder.addAddress(address);
    }

    /**
     * Time and elapsed realtime are set so the fix is complete when handed to the location
     * manager.
     */
    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Used where nothing should happen, so there is no condition to wait for: about half a second
     * of idling and sleeping.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void trackerGeocodesTheLastLocationAndStoresTheNearbyGeofences() throws Exception {
        // With permission and tracking on, the tracker must take the simulated fix, store it in
        // UserSettings, save the geocoded city, fetch geofences and start InsiderPollService.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Constants.trackUserLocation = true;
        shadowOf(locationManager).simulateLocation(at(41.05, 29.01));
        UserSettings settings = new UserSettings(context);
        GeofenceTracker tracker = new GeofenceTracker(settings);
        tracker.enable();
        tracker.connect();

        BackEnd.waitFor(() -> !database.getGeofences().isEmpty());
        List<LocationModel> stored = database.getGeofences();
        assertEquals(1, stored.size());
        assertEquals("office", stored.get(0).getIdentifier());
        assertEquals(41.05, settings.getLatitude(), 1e-9);
        assertEquals("Istanbul", context.getSharedPreferences("insider_user", Context.MODE_PRIVATE).getString("city", null));
        assertEquals(InsiderPollService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withoutLocationPermissionNothingIsFetched() throws Exception {
        Constants.trackUserLocation = true;
        shadowOf(locationManager).simulateLocation(at(41.05, 29.01));
        GeofenceTracker tracker = new GeofenceTracker(new UserSettings(context));
        tracker.enable();
        tracker.connect();
        // No permission was granted, so after settling nothing may be stored or started.
        settle();

        assertTrue(database.getGeofences().isEmpty());
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void withoutTrackingTheStoredLocationIsUsed() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With tracking off the stored Ankara location is used instead of the fix, so only far
        // comes back and the stored latitude stays 39.92.
        Constants.trackUserLocation = false;
        UserSettings settings = new UserSettings(context);
        settings.setLocation("39.92", "32.85", "Ankara", "Turkey");
        shadowOf(locationManager).simulateLocation(at(41.05, 29.01));
        GeofenceTracker tracker = new GeofenceTracker(settings);
        tracker.enable();
        tracker.connect();

        BackEnd.waitFor(() -> !database.getGeofences().isEmpty());
        assertEquals("far", database.getGeofences().get(0).getIdentifier());
        assertEquals(39.92, settings.getLatitude(), 1e-9);
    }

    /**
     * Locks on the shared events list while reading, because the server thread may be appending to
     * it.
     */
    private JSONObject event(int index) {
        synchronized (BackEnd.events()) {
            return BackEnd.events().get(index);
        }
    }

    @Test
    public void pollServiceSendsEnterAndExitWithTheDayLongEligibility() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Seeding directly gives the poll service one geofence to compare fixes against.
        database.replaceGeofences(new JSONArray().put(new JSONObject().put("identifier", "office").put("radius", 200)
                .put("latitude", 41.0438).put("longitude", 29.0094)));
        Robolectric.buildService(InsiderPollService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        // The events list outlives each test, so counts are taken relative to its size now.
        int before = BackEnd.events().size();

        // This fix lies about 14 m from the centre, inside the 200 radius, so an enter is sent;
        // the first enter of the day is eligible for push.
        shadowOf(locationManager).simulateLocation(at(41.0439, 29.0095));
        BackEnd.waitFor(() -> BackEnd.events().size() == before + 1);
        assertEquals("enter", event(before).getString("status"));
        assertTrue(event(before).getBoolean("eligible_for_push"));
        assertEquals(1, database.getGeofences().get(0).getEntered());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // This point is a few kilometres away, outside the radius, so an exit is sent and the
        // entered flag cleared.
        shadowOf(locationManager).simulateLocation(at(41.06, 29.05));
        BackEnd.waitFor(() -> BackEnd.events().size() == before + 2);
        assertEquals("exit", event(before + 1).getString("status"));
        assertEquals(0, database.getGeofences().get(0).getEntered());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Entering again within the day is still sent but marked not eligible for push.
        shadowOf(locationManager).simulateLocation(at(41.0439, 29.0095));
        BackEnd.waitFor(() -> BackEnd.events().size() == before + 3);
        assertEquals("enter", event(before + 2).getString("status"));
        assertFalse(event(before + 2).getBoolean("eligible_for_push"));
    }

    @Test
    public void updateSweepsEligibilityTimesOlderThanADay() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SharedPreferences times = context.getSharedPreferences("geofences", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // One time 25 hours old and one 1 hour old; after a fix only the one older than a day must
        // be gone.
        times.edit().putLong("old-enter", now - 25 * 3600000L).putLong("recent-exit", now - 3600000L).apply();
        Robolectric.buildService(InsiderPollService.class).create();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(locationManager).simulateLocation(at(41.0, 29.0));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(times.contains("old-enter"));
        assertTrue(times.contains("recent-exit"));
    }
}
