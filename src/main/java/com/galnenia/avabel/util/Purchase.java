package com.galnenia.avabel.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase: its item type, the store's purchase JSON and the signature over that JSON.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    final String mSku;
    final String mToken;

    public Purchase(String itemType, String purchaseJson, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = purchaseJson;
        mSignature = signature;
        JSONObject json = new JSONObject(purchaseJson);
        mSku = json.optString("productId");
        mToken = json.optString("purchaseToken");
    }

    /**
     * "itemType;purchaseJson;signature", the three values that consumeAsync takes back.
     */
    public String getTotalString() {
        return mItemType + ";" + mOriginalJson + ";" + mSignature;
    }
}
