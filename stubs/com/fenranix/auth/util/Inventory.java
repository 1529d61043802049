/*
 * Stand-in for Google Play billing's Inventory (part of the billing stand-in, see IabHelper): the
 * product details asked for and the purchases owned.
 */
package com.fenranix.auth.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> skuDetails = new HashMap<>();
    final Map<String, Purchase> purchases = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
