/*
 * Checks that replaceGeofences on the stored list keeps identifiers present in the new list
 * together with their entered flag, removes the others, adds new ones as not entered, and treats
 * an empty array as no change.
 */
package com.pelteno.insider.location;

import static org.junit.Assert.assertEquals;


import com.pelteno.insider.model.LocationModel;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GeofenceDatabaseTest {

    /**
     * All geofences share one position and radius, so results depend only on identifiers.
     */
    private static JSONArray geofences(String... identifiers) throws Exception {
        JSONArray array = new JSONArray();
        for (String identifier : identifiers) {
            array.put(new org.json.JSONObject().put("identifier", identifier).put("radius", 100)
                    .put("latitude", 41.0).put("longitude", 29.0));
        }
        return array;
    }

    @Test
    public void replaceKeepsListedEntriesWithTheirEnteredStateAndDropsTheRest() throws Exception {
        GeofenceDatabase database = new GeofenceDatabase(RuntimeEnvironment.getApplication());
        database.replaceGeofences(geofences("a", "b"));
        database.setEntered("a");

        database.replaceGeofences(geofences("a", "c"));

        ArrayList<LocationModel> stored = database.getGeofences();
        assertEquals(2, stored.size());
        // Rows come back in insertion order: the kept a before the added c.
        assertEquals("a", stored.get(0).getIdentifier());
        assertEquals(1, stored.get(0).getEntered());
        assertEquals("c", stored.get(1).getIdentifier());
        assertEquals(0, stored.get(1).getEntered());

        // An empty list leaves both stored rows in place rather than clearing them.
        database.replaceGeofences(new JSONArray());
        assertEquals(2, database.getGeofences().size());
    }
}
