/*
 * Builds a JSON payload for a product sale from seven fields, each stored under a fixed snake_case
 * key.
 */
package com.pelteno.insider.model;

import org.json.JSONObject;

public class ProductSaleEvent {

    private JSONObject payload;

    public ProductSaleEvent(String saleId, String productId, String name, String category, String subCategory, double price, String currency) {
        // Any exception is swallowed, so payload may lack the keys after the failing put; org.json
        // rejects a NaN or infinite price, for example.
        try {
            payload = new JSONObject();
            payload.put("sale_id", saleId);
            payload.put("product_id", productId);
            payload.put("name", name);
            payload.put("category", category);
            payload.put("sub_category", subCategory);
            payload.put("price", price);
            payload.put("currency", currency);
        } catch (Exception ignored) {
        }
    }

    public JSONObject getPayload() {
        return payload;
    }
}
