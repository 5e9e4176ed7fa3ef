/*
 * Holds one event: a name plus, when the four-argument constructor is used, a string property map,
 * a count and a value. The one-argument constructor leaves properties null and count and value at
 * zero.
 */
package com.pelteno.insider.model;

import java.util.Map;

public class EventModel {
    private String name;
    private Map<String, String> properties;
    private int count;
    private double value;

    public EventModel(String eventName) {
        this.name = eventName;
    }

    public EventModel(String eventName, Map<String, String> eventProperties, int eventCount, double eventValue) {
        this.name = eventName;
        this.properties = eventProperties;
        this.count = eventCount;
        this.value = eventValue;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public double getValue() {
        return value;
    }

    /**
     * Returns the map that was passed in, not a copy, so changes through it reach this object.
     */
    public Map<String, String> getProperties() {
        return properties;
    }
}
