package com.galnenia.avabel.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store returns them in JSON.
 */
public class SkuDetails {
    final String mSku;
    private final String mJson;

    public SkuDetails(String json) throws JSONException {
        mJson = json;
        mSku = new JSONObject(json).getString("productId");
    }

    public String getJson() { return mJson; }
}
