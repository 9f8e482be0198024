/*
 * Stand-in for Google Play's billing service and its helper, which are not rebuilt here. It
 * answers unpaid: setup and queries succeed with nothing listed or owned, the buy screen it starts
 * always comes back as a failed purchase, and nothing can be consumed.
 */
package com.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;

import java.util.List;

/**
 * Each listener is called at once on the caller's thread, unlike the billing sample's helper,
 * which answers setup and queries only after binding to the Play billing service.
 * handleActivityResult here ignores the result code and the returned intent, whereas the sample's
 * helper reads the purchase from them.
 */
public class IabHelper {
    static final String TAG = "IabHelper";
    static final int RESPONSE_ITEM_UNAVAILABLE = 4;
    static final int RESPONSE_ITEM_NOT_OWNED = 8;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private boolean mDebugLog = false;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory());
    }

    public void querySkuDetails(String itemType, Inventory inventory, List<String> skus)
            throws RemoteException, JSONException {
        if (mDebugLog) Log.d(TAG, "querySkuDetails " + itemType + " " + skus + ": none listed");
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        activity.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("sku", sku).putExtra("developerPayload", extraData), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        listener.onIabPurchaseFinished(new IabResult(RESPONSE_ITEM_UNAVAILABLE, "Item unavailable."), null);
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        listener.onConsumeFinished(purchase, new IabResult(RESPONSE_ITEM_NOT_OWNED, "Item not owned."));
    }

    public void dispose() {
        mPurchaseListener = null;
    }
}
