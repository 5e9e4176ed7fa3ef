package com.pelteno.insider;

public class InsiderConstants {
    /**
     * Name of the SDK's own in-app host activity; an in-app shown on it finishes it when dismissed.
     */
    public static final String inAppActivityName = "InsiderInAppActivity";
}
