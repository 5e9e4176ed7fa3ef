/*
 * Covers the payload JSON of ProductSaleEvent and how ResultCache.populateFromJson merges into
 * attributes it already holds.
 */
package com.pelteno.insider.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    @Test
    public void productSaleEventPayloadHoldsItsFieldsUntilAFailedPut() throws Exception {
        JSONObject payload = new ProductSaleEvent("s1", "p1", "Shoe", "Shoes", "Running", 49.5, "EUR").getPayload();
        assertEquals("s1", payload.getString("sale_id"));
        assertEquals("Running", payload.getString("sub_category"));
        assertEquals(49.5, payload.getDouble("price"), 0);
        assertEquals("EUR", payload.getString("currency"));

        // JSONObject.put throws on NaN, and the test expects fields before price present and price
        // and currency absent, so the payload is built in order and stops at the first failed put.
        JSONObject partial = new ProductSaleEvent("s1", "p1", "Shoe", "Shoes", "Running", Double.NaN, "EUR").getPayload();
        assertEquals("Running", partial.getString("sub_category"));
        assertFalse(partial.has("price"));
        assertFalse(partial.has("currency"));
    }

    @Test
    public void populateFromJsonOverwritesGivenKeysAndKeepsTheOthers() throws Exception {
        ResultCache cache = new ResultCache(new ArrayList<>());
        cache.getAttributes().put("button_text", "Old");
        cache.getAttributes().put("text_color", "#000000");

        // Keys in the JSON replace or add attributes; text_color, absent from it, keeps its old
        // value.
        cache.populateFromJson(new JSONObject().put("button_text", "Shop").put("highlight_color", "#FF0000"));

        assertEquals("Shop", cache.getAttributes().get("button_text"));
        assertEquals("#000000", cache.getAttributes().get("text_color"));
        assertEquals("#FF0000", cache.getAttributes().get("highlight_color"));
    }
}
