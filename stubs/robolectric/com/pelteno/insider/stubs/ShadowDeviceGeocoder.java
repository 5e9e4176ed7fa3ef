// Device stand-in: the platform's Geocoder asks the device's geocoding service, which Robolectric
// lacks (its own shadow knows no addresses); this one answers a reverse look-up with the nearest
// of the addresses the device has been given.
package com.pelteno.insider.stubs;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {

    private static final List<Address> addresses = new ArrayList<>();

    public static void addAddress(Address address) {
        addresses.add(address);
    }

    @Implementation
    protected List<Address> getFromLocation(final double latitude, final double longitude, int maxResults) {
        List<Address> nearest = new ArrayList<>(addresses);
        nearest.sort(Comparator.comparingDouble(address -> {
            float[] distance = new float[1];
            Location.distanceBetween(latitude, longitude, address.getLatitude(), address.getLongitude(), distance);
            return distance[0];
        }));
        return nearest.subList(0, Math.min(maxResults, nearest.size()));
    }

    @Resetter
    public static void reset() {
        addresses.clear();
    }
}
