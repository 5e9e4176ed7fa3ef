package com.pelteno.insider.config;

/**
 * The back end's paths, appended to the endpoint string the app or the SDK's defaults give.
 */
public enum Endpoint {
    /**
     * Each path starts with "/", because it is appended to the base unchanged.
     */
    PROOF("/proof"),
    GEOFENCE_GET("/geofences"),
    GEOFENCE_NOTIFY("/geofences/notify");

    private final String path;

    Endpoint(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
