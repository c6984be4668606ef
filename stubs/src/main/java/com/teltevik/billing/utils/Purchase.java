/*
 * Stand-in for the in-app billing Purchase of the Google Play billing helper: a paid, not yet consumed purchase
 * of one SKU, as the IabHelper stand-in makes it.
 */
package com.teltevik.billing.utils;

public class Purchase {
    private final String mSku;
    private final String mDeveloperPayload;

    Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(sku:" + mSku + ")";
    }
}
