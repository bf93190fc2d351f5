/*
 * Holds the product details and owned purchases that one query found, each keyed by product id, so
 * a later entry for the same id replaces the earlier one. The getters return new lists in
 * insertion order.
 */
package com.galnenia.avabel.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The product details and owned purchases that one inventory query found.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public List<SkuDetails> getAllSkuDetails() {
        return new ArrayList<SkuDetails>(mSkuMap.values());
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.mSku, details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.mSku, purchase);
    }
}
