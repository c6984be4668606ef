/*
 * Stand-in for the in-app billing helper (IabHelper) that talks to the Google Play billing service, which
 * cannot be had here. It answers as a device whose user pays nothing: setup and the inventory query succeed
 * (no prices are known, nothing is owned), and a purchase flow ends unpaid. Only a test's own call to
 * succeedNextPurchaseForTest() lets the next single purchase succeed; the purchase is then owned until it is
 * consumed. No key is made or checked.
 */
package com.teltevik.billing.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final String[] RESPONSE_DESCS = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
            + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
    private static final String[] HELPER_DESCS = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
            + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
            + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error").split("/");

    // Purchases made and not yet consumed, by SKU: the billing service keeps them for the user across helpers.
    private static final HashMap<String, Purchase> sOwned = new HashMap<String, Purchase>();
    private static boolean sNextPurchasePaid;

    private boolean mSetupDone;
    private boolean mDebugLog;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv, boolean noNeedToComplainIfThereIsNoConnection);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** For tests only: the next purchase flow (one) ends paid. */
    public static synchronized void succeedNextPurchaseForTest() {
        sNextPurchasePaid = true;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Unlike the real helper, which binds to the billing service and reports later, this calls the
     * listener before it returns.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        mSetupDone = true;
        logDebug("Setup finished");
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener,
            boolean noNeedToComplainIfThereIsNoConnection) {
        checkSetupDone("queryInventory");
        Inventory inv = new Inventory();
        synchronized (IabHelper.class) {
            // Only SKUs named in moreSkus can come back as owned here. The real helper's inventory
            // lists every owned purchase.
            for (String sku : moreSkus) {
                if (querySkuDetails) {
                    inv.mSkuMap.put(sku, new SkuDetails(null));
                }
                if (sOwned.containsKey(sku)) {
                    inv.mPurchaseMap.put(sku, sOwned.get(sku));
                }
            }
        }
        // The real helper queries on a background thread and posts the result. Here the listener
        // runs on the caller's thread before this returns.
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv,
                noNeedToComplainIfThereIsNoConnection);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        Purchase purchase = null;
        synchronized (IabHelper.class) {
            if (sNextPurchasePaid) {
                sNextPurchasePaid = false;
                purchase = new Purchase(sku, extraData);
                sOwned.put(sku, purchase);
            }
        }
        logDebug("Purchase flow of " + sku + (purchase == null ? " ended unpaid" : " paid"));
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase ended unpaid."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        }
    }

    /** The stand-in starts no purchase activity, so no activity result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        boolean owned;
        synchronized (IabHelper.class) {
            owned = sOwned.remove(purchase.getSku()) == purchase;
        }
        listener.onConsumeFinished(purchase, owned ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, null));
    }

    public void dispose() {
        mSetupDone = false;
    }

    public static String getResponseDesc(int code) {
        String[] descs = code <= -1000 ? HELPER_DESCS : RESPONSE_DESCS;
        int i = code <= -1000 ? -1000 - code : code;
        return i >= 0 && i < descs.length ? descs[i] : code + ":Unknown";
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            android.util.Log.d("IabHelper", msg);
        }
    }
}
