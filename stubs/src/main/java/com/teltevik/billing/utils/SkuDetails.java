/*
 * Stand-in for the in-app billing SkuDetails of the Google Play billing helper: a SKU's price as the store
 * lists it (the IabHelper stand-in has no price list, so the price is null).
 */
package com.teltevik.billing.utils;

public class SkuDetails {
    private final String mPrice;

    SkuDetails(String price) {
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }
}
