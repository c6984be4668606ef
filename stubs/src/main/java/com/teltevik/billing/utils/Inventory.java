/*
 * Stand-in for the in-app billing Inventory of the Google Play billing helper: the SKU details and the owned
 * purchases that the IabHelper stand-in's inventory query found.
 */
package com.teltevik.billing.utils;

import java.util.HashMap;

public class Inventory {
    final HashMap<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    final HashMap<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
