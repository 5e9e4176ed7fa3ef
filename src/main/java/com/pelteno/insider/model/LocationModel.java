/*
 * Mutable description of one circular geofence: an identifier, a centre given as latitude and
 * longitude, a radius and an entered flag. Setters fill it in, and InsiderPollService reads it to
 * detect entry and exit.
 */
package com.pelteno.insider.model;

public class LocationModel {

    private String identifier;
    /**
     * InsiderPollService treats 1 as inside and 0 as outside; no other value triggers a transition
     * there.
     */
    private int entered;
    /**
     * InsiderPollService compares it directly with Location.distanceTo, which works in metres.
     */
    private int radius;
    private int active;
    private double latitude;
    private double longitude;

    public String getIdentifier() {
        return identifier;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setEntered(int entered) {
        this.entered = entered;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getRadius() {
        return radius;
    }

    public int getEntered() {
        return entered;
    }

    @Override
    public String toString() {
        return "LocationModel{" +
                "mIdentifier='" + identifier + '\'' +
                ", mIsEntered=" + entered +
                ", mRadius=" + radius +
                ", mActive=" + active +
                ", mLatitude=" + latitude +
                ", mLongitude=" + longitude +
                '}';
    }
}
