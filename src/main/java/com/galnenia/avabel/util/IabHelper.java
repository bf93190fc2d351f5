/*
 * Binds to the store's billing service, then queries owned purchases and product details, consumes
 * purchases and runs the buy flow through that binding. startSetup must have connected first,
 * because every later call uses mService, which only onServiceConnected sets. Queries and consumes
 * each run on a new thread and post their listener to mHandler. The buy flow is split in two:
 * launchPurchaseFlow records the listener by request code and the item type, and
 * handleActivityResult removes that listener and delivers the verified purchase. Purchases that
 * fail the signature check are logged and dropped, or reported as failures.
 */
package com.galnenia.avabel.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Talks to Google Play's in-app billing service (API version 3) through its binder. Work that
 * calls the store runs on a thread of its own, and its listener is called through the given
 * Handler. Every purchase is checked against the app's RSA public key before it is delivered.
 */
public class IabHelper {
    /**
     * The only item type that setup, inventory queries and consumes pass to the store;
     * launchPurchaseFlow takes its item type from the caller.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Codes from -1001 down are made here, not by the store: -1001 for a RemoteException, -1002
     * for null data or unparsable JSON, -1003 for a failed signature check, -1004 when the buy
     * intent cannot be sent.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    /**
     * Passed as the API version to every call on the billing service.
     */
    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** True only after the store has been bound and has said that billing is supported. */
    public volatile boolean mSetupDone = false;
    /** The listener of the purchase flow in progress, by its request code. */
    public final Map<Integer, OnIabPurchaseFinishedListener> mPurchaseListenerMap = new HashMap<Integer, OnIabPurchaseFinishedListener>();

    /**
     * The application context from the constructor; binding and unbinding both go through it, so
     * they always use the same context.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Every asynchronous listener runs through this handler, so its looper decides which thread
     * sees the results.
     */
    private final Handler mHandler;
    private boolean mDebugLog = false;
    /**
     * Null until onServiceConnected and again after a disconnect or dispose; the store calls below
     * use it without a check.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * One value shared by all pending purchase flows, so a delivered purchase gets the item type
     * of the most recent launchPurchaseFlow.
     */
    private String mPurchasingItemType;

    public IabHelper(Context ctx, String base64PublicKey, Handler handler) {
        // Only the application context is kept, not the one passed in.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
        mHandler = handler;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds asynchronously; the listener hears the result once, through mHandler, either from the
     * bindService failure below or from onServiceConnected.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // IabHelperForUnity reuses one helper for every setup, so an earlier binding is let go.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Zero means billing is supported; any other store code, or -1001 on a
                    // RemoteException, leaves setup undone.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Volatile because it is written on the connection callback's thread and read from
                // others.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                logDebug("Setup finished: " + response);
                // Example: the store answers 3, so mSetupDone is false and the listener gets code
                // 3 with "Billing is not available."
                post(listener, new IabResult(response, mSetupDone ? "Setup successful." : "Billing is not available."));
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false no connection callback will come, so the listener is told
        // here with code 3; mServiceConn is cleared so that dispose or the next startSetup does
        // not unbind a binding that never happened.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            post(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Even the immediate failure in startSetup is delivered through the handler, never on the
     * caller's stack.
     */
    private void post(final OnIabSetupFinishedListener listener, final IabResult result) {
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    /**
     * Clearing the listener map means a later handleActivityResult for an open flow returns false.
     */
    public void dispose() {
        mSetupDone = false;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListenerMap.clear();
    }

    /**
     * Owned purchases only, with no product details.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // A thread per call keeps the blocking binder calls off the caller's thread.
        new Thread(new Runnable() {
            public void run() {
                // Starts as success and is replaced by the exception's result, in which case the
                // inventory stays null; the listener gets either success with an inventory or an
                // error with null.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the worker thread; any store or parsing failure surfaces as an IabException carrying
     * the result code.
     */
    private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inventory = new Inventory();
        try {
            String continueToken = null;
            // Pages through owned purchases: if the first page returns token "t1" and the second
            // none, getPurchases is called twice, first with null and then with "t1".
            do {
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                int response = owned.getInt("RESPONSE_CODE");
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The two lists are parallel, entry i of the signatures signing entry i of the
                // data; a purchase whose check fails is logged and left out without failing the
                // query.
                for (int i = 0; i < purchaseData.size(); ++i) {
                    if (verifyPurchase(purchaseData.get(i), signatures.get(i))) {
                        inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData.get(i), signatures.get(i)));
                    } else {
                        logError("Purchase signature verification FAILED: " + purchaseData.get(i));
                    }
                }
                // A missing token reads as null, which TextUtils.isEmpty treats like an empty one
                // and ends the loop.
                continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continueToken));

            // Details are fetched only when asked for and the list holds at least one product id;
            // otherwise the inventory has none.
            if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
                Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying prices of items).");
                }
                // A detail without productId throws JSONException from SkuDetails, and the whole
                // query then fails with -1002.
                for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
                    inventory.addSkuDetails(new SkuDetails(json));
                }
            }
        } catch (RemoteException e) {
            // The cause is kept inside the IabException; the listener sees only its result.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inventory;
    }

    /**
     * Uses the purchase token read from the purchase JSON; the result is posted through mHandler.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                int response;
                try {
                    response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Example: response 0 gives "Successful consume of sku gem100"; any other store
                // code is passed on unchanged with the error message.
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " + purchase.mSku : "Error consuming sku " + purchase.mSku);
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the caller's thread, and unlike the asynchronous calls it invokes the listener
     * directly, not through mHandler, on every failure.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String developerPayload) {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, developerPayload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logError("Unable to buy item, Error response: " + response);
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Both are recorded before the intent is started so that handleActivityResult can find
            // them when the result comes back.
            mPurchasingItemType = itemType;
            mPurchaseListenerMap.put(requestCode, listener);
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // The flow never started, so its listener is removed to keep no stale entry.
            mPurchaseListenerMap.remove(requestCode);
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            // Only getBuyIntent throws this, before the map is touched, so there is nothing to
            // remove.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Delivers the store's answer to the purchase flow started with this request code. Returns
     * false when no purchase flow waits for it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Removing rather than reading means each listener is called at most once per request
        // code.
        OnIabPurchaseFinishedListener listener = mPurchaseListenerMap.remove(requestCode);
        if (listener == null) {
            return false;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // An intent without RESPONSE_CODE counts as success.
        int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Example: RESULT_OK with response code 7 fails this test, is not RESULT_CANCELED, and so
        // ends in the last branch with code 7 and "Purchase failed."
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            // Missing data or a missing signature is reported the same way as a bad signature,
            // with -1003.
            if (purchaseData == null || dataSignature == null || !verifyPurchase(purchaseData, dataSignature)) {
                logError("Purchase signature verification FAILED: " + purchaseData);
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
                return true;
            }
            try {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                        new Purchase(mPurchasingItemType, purchaseData, dataSignature));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel is reported as code 1 whatever response code the intent carried.
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Purchase failed."), null);
        }
        return true;
    }

    /** True when the signature is a valid SHA1withRSA signature of the data by the app's key. */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded from the Base64 X.509-encoded public key on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logError("Purchase verification error: " + e);
            return false;
        }
    }

    /**
     * Writes only when debug logging is on.
     */
    public void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    /**
     * Static and unconditional, so it also logs when debug logging is off.
     */
    public static void logError(String msg) {
        Log.e(TAG, "In-app billing error: " + msg);
    }
}
