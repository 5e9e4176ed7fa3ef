/*
 * Holds two JSON arrays, primary and secondary, each starting empty rather than null; the getters
 * return the live arrays, so callers can append to them in place.
 */
package com.pelteno.insider.model;

import org.json.JSONArray;

public class JsonArrayPair {

    private JSONArray primaryItems = new JSONArray();
    private JSONArray secondaryItems = new JSONArray();

    public JSONArray getPrimaryItems() {
        return primaryItems;
    }

    public void setPrimaryItems(JSONArray primaryItems) {
        this.primaryItems = primaryItems;
    }

    public JSONArray getSecondaryItems() {
        return secondaryItems;
    }

    public void setSecondaryItems(JSONArray secondaryItems) {
        this.secondaryItems = secondaryItems;
    }
}
