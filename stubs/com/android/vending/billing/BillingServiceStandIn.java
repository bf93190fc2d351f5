/*
 * Stand-in for Google Play's billing service. It answers unpaid: billing is supported, and there
 * are no products and no purchases until the caller's own addSkuDetails or addPurchase adds them.
 * Consume removes an owned purchase. A buy intent opens nothing that pays.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, String> mSkuDetails = new LinkedHashMap<String, String>();
    /** Owned purchases by purchase token: the purchase JSON and its signature. */
    private final Map<String, String[]> mPurchases = new LinkedHashMap<String, String[]>();

    public BillingServiceStandIn(Context context) {
        mContext = context;
    }

    public synchronized void addSkuDetails(String detailsJson) throws JSONException {
        mSkuDetails.put(new JSONObject(detailsJson).getString("productId"), detailsJson);
    }

    public synchronized void addPurchase(String purchaseJson, String signature) throws JSONException {
        mPurchases.put(new JSONObject(purchaseJson).getString("purchaseToken"), new String[] {purchaseJson, signature});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mSkuDetails.containsKey(sku)) {
                details.add(mSkuDetails.get(sku));
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle result = response(RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : mPurchases.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mPurchases.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
