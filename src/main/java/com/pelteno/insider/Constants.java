package com.pelteno.insider;

/**
 * Set by the app before the SDK runs.
 */
public class Constants {
    public static String partnerName;
    /**
     * Seconds between location updates; zero or less leaves the location library's default.
     */
    public static int locationUpdateInterval;
    public static boolean trackUserLocation;
    /**
     * Null sends notification taps to the app's launch activity instead.
     */
    public static Class<?> deepLinkActivity;
}
