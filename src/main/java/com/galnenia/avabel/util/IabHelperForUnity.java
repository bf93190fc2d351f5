/*
 * Static bridge that lets Unity drive one shared IabHelper billing session and receive each
 * outcome as a string on the receiver's recieveNativeMessage method. startSetup must come first:
 * it creates iabHelper if absent and starts setup. The later billing calls check enable() and send
 * a fixed code instead when it is false. Replies are the numeric response, sometimes followed by
 * ';' and a payload. Exceptions are logged through iabHelper and turned into fixed codes. The
 * activity must forward handleActivityResult so purchase flows can finish, and dispose drops the
 * helper so a later startSetup builds a new one.
 */
package com.galnenia.avabel.util;

import android.content.Intent;
import android.os.Handler;

import com.galnenia.avabel.ExtendedUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IabHelperForUnity {
    /**
     * Shared by all calls; null until startSetup and again after a successful dispose.
     */
    public static IabHelper iabHelper;
    /**
     * Kept so a helper created later by startSetup gets the same logging setting.
     */
    public static boolean isDebugLogging;

    public static void startSetup(final  String recieveName, final String base64PublicKey) {
        try {
            // The cast requires the current activity to be an ExtendedUnityPlayerActivity;
            // otherwise it throws and the catch block sends 777.
            Handler handler = ((ExtendedUnityPlayerActivity) UnityPlayer.currentActivity).handler;
            // The helper is reused, so a second startSetup keeps the first public key and handler.
            if (iabHelper == null) {
                iabHelper = new IabHelper(UnityPlayer.currentActivity, base64PublicKey, handler);
            }

            iabHelper.enableDebugLogging(isDebugLogging);
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    // Sends only the setup response code as decimal text.
                    UnityPlayer.UnitySendMessage(recieveName, "recieveNativeMessage", ""+result.getResponse());
                }
            });
        }catch (Exception e) {
            iabHelper.logError(""+e);
            UnityPlayer.UnitySendMessage(recieveName, "recieveNativeMessage", "777");
        }
    }

    public static void queryInventorySkuAsync(final String[] skuArray, final String recieveName) {
        try {
            if (!enable()) {
                UnityPlayer.UnitySendMessage(recieveName, "recieveNativeMessage", "666");
                return;
            }
            // Copied into an ArrayList, so the helper gets a resizable list rather than the
            // fixed-size Arrays.asList view.
            final List<String> additionalSkuList = new ArrayList<String>(Arrays.asList(skuArray));
            iabHelper.queryInventoryAsync(true, additionalSkuList,
                    new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            try {
                                JSONArray jssArray = new JSONArray();
                                // On a non-OK response the array stays empty, so the reply is the
                                // code followed by ";[]". On OK, each SkuDetails JSON becomes one
                                // array element.
                                if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                                    List<SkuDetails> skuList = inv.getAllSkuDetails();
                                    for (SkuDetails sku : skuList) {
                                        jssArray.put(new JSONObject(sku.getJson()));
                                    }
                                }
                                UnityPlayer.UnitySendMessage(recieveName, "recieveNativeMessage", result.getResponse() + ";" + jssArray.toString());
                            }catch (Exception e) {
                                iabHelper.logDebug(""+e);
                                UnityPlayer.UnitySendMessage(recieveName, "recieveNativeMessage", "777");
                            }
                        }
                    }
            );
        } catch (Exception e) {
            iabHelper.logError(""+e);
            UnityPlayer.UnitySendMessage(recieveName, "recieveNativeMessage", "777");
        }
    }

    public static void getQueryInventoryAsync(final String recieveName) {
        try {
            if (!enable()) {
                UnityPlayer.UnitySendMessage(recieveName, "recieveNativeMessage", "666");
                return;
            }
            iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    try {
                        int purchaseCount = 0;

                        if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                            // Only the number of owned purchases is sent, for example "<code>;2";
                            // a non-OK response reports 0.
                            purchaseCount = inventory.getAllPurchases().size();
                        }

                        UnityPlayer.UnitySendMessage(recieveName, "recieveNativeMessage", result.getResponse() + ";" + purchaseCount);
                    }catch (Exception e) {
                        iabHelper.logDebug(""+e);
                        UnityPlayer.UnitySendMessage(recieveName, "recieveNativeMessage", "777");
                    }
                }
            });
        } catch (Exception e) {
            iabHelper.logError(""+e);
            UnityPlayer.UnitySendMessage(recieveName, "recieveNativeMessage", "777");
        }
    }

    public static void queryInventoryAsync(final String recieveNameList) {
        // Receivers arrive as one ';'-separated string. The first one gets error codes, and the
        // i-th one gets the i-th purchase, so "A;B" with two purchases sends one to A and one to
        // B. A non-OK response sends nothing.
        final String[] recieveNames = recieveNameList.split(";" );
        try {
            if (!enable()) {
                UnityPlayer.UnitySendMessage(recieveNames[0], "recieveNativeMessage", "666");
                return;
            }
            iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    try {
                        if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_OK) {

                            List<Purchase> pc_list = inventory.getAllPurchases();

                            // 購入情報を順に受信者へ送る
                            int i=0;
                            for (Purchase purchase : pc_list) {

                            	UnityPlayer.UnitySendMessage(recieveNames[i] , "recieveNativeMessage", purchase.getTotalString());
                                i++;
                            }
                        }
                    }catch (Exception e) {
                        iabHelper.logDebug(""+e);
                        UnityPlayer.UnitySendMessage(recieveNames[0], "recieveNativeMessage", "777");
                    }
                }
            });
        } catch (Exception e) {
            iabHelper.logError(""+e);
            UnityPlayer.UnitySendMessage(recieveNames[0], "recieveNativeMessage", "777");
        }
    }

    public static void consumeAsync(final  String recieveName, final String itemType, final String purchaseData, final String dataSignature) {
        try {
            if (!enable()) {
            	UnityPlayer.UnitySendMessage(recieveName, "recieveNativeMessage", "666");
                return;
            }

            // Rebuilds the Purchase from the item type, purchase data and signature passed in from
            // Unity.
            Purchase purchase = new Purchase(itemType, purchaseData, dataSignature);

            iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    UnityPlayer.UnitySendMessage(recieveName, "recieveNativeMessage", ""+result.getResponse());
                }
            });
        }catch (Exception e) {
            iabHelper.logError(""+e);
            UnityPlayer.UnitySendMessage(recieveName, "recieveNativeMessage", "777");
        }
    }

    public static void launchPurchaseFlow(final String recieveName, final String sku, final String itemType, final int requestCode, final String developerPayload) {
        try {
            if (!enable()) {
                // This path uses 667, 778 and 779 for its not-ready, callback-failure and
                // exception cases, separate from the codes of the other calls.
                UnityPlayer.UnitySendMessage(recieveName, "recieveNativeMessage", "667");
                return;
            }
            // リスナーが存在するのに再度購入リクエストが来た場合コールしない
            if(!iabHelper.mPurchaseListenerMap.isEmpty())
            {
                UnityPlayer.UnitySendMessage(recieveName, "recieveNativeMessage", "556");
                return;
            }
            // The callback replies with the response and the purchase text joined by ';'. If
            // building that text throws, 778 is sent instead.
            iabHelper.launchPurchaseFlow(UnityPlayer.currentActivity, sku, itemType, requestCode, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    try {
                        UnityPlayer.UnitySendMessage(recieveName, "recieveNativeMessage", result.getResponse() + ";" + purchase.getTotalString());
                    }catch(Exception e) {
                        iabHelper.logDebug(""+e);
                        UnityPlayer.UnitySendMessage(recieveName, "recieveNativeMessage", "778");
                    }
                }
            }, developerPayload);
        }catch(Exception e) {
            iabHelper.logError(""+e);
            UnityPlayer.UnitySendMessage(recieveName, "recieveNativeMessage", "779");
        }
    }

    public static boolean enable() {
        // Ready only when the helper exists and reports mSetupDone; calls made before setup
        // completes get a not-ready code.
        return iabHelper != null && iabHelper.mSetupDone;
    }

    public static void dispose() {
        // A helper whose setup has not completed is left in place, so in that case dispose does
        // nothing and iabHelper stays non-null.
        if (enable()) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    public static void enableDebugLogging(boolean enable) {
        isDebugLogging = enable;
        if (iabHelper != null) {
            iabHelper.enableDebugLogging(isDebugLogging);
        }
    }

    /**
     * Returns false while not ready, so the caller can process the result itself; otherwise the
     * helper decides whether the result was its own.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (!enable()) {
            return false;
        }
        return iabHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
