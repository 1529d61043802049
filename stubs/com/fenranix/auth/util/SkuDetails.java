/*
 * Stand-in for Google Play billing's SkuDetails (part of the billing stand-in, see IabHelper): a
 * product of the catalogue shipped with the stand-in.
 */
package com.fenranix.auth.util;

import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    SkuDetails(JSONObject json) {
        this.json = json;
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getPrice() {
        return json.optString("price");
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
