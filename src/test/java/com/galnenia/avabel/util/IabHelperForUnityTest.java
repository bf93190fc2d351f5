/*
 * Tests the static in-app billing bridge for Unity against a local billing service bound under the
 * store's billing intent. Each test starts with the bridge's static helper cleared and a fresh
 * 1024-bit RSA key pair. Purchases are signed with SHA1withRSA by the private key, and the public
 * key is passed to startSetup, so only data signed by that key verifies. Results arrive as strings
 * sent to each receiver's recieveNativeMessage: a numeric code first, then data separated by
 * semicolons.
 */
package com.galnenia.avabel.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;
import com.galnenia.avabel.ExtendedUnityPlayerActivity;
import com.ixvatra.pokebel.Game;
import com.ixvatra.pokebel.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.security.*;

@RunWith(RobolectricTestRunner.class)
public class IabHelperForUnityTest {
    private static final String GEM = "{\"productId\":\"gem\",\"purchaseToken\":\"t1\"}";
    private static final String GOLD = "{\"productId\":\"gold\",\"purchaseToken\":\"t2\"}";
    private KeyPair keys;
    private BillingServiceStandIn store;
    private Activity activity;

    @Before
    public void bindStore() throws Exception {
        activity = Robolectric.buildActivity(ExtendedUnityPlayerActivity.class).setup().get();
        store = new BillingServiceStandIn(activity);
        // Binding the store's billing intent, with its package set, resolves to the test's service
        // object, so the helper talks to it through an ordinary service binding.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), store);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        // The helper sits in a static field, so it is cleared before each test; otherwise a setup
        // from an earlier test would carry over.
        IabHelperForUnity.iabHelper = null;
    }

    /**
     * Signs the exact JSON bytes with the test's private key and Base64-encodes the result without
     * line breaks, the form the helper checks against the public key.
     */
    private String sign(String json) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(json.getBytes());
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /**
     * Passes the public key in its X.509 encoding as Base64. The receiver must get 0 before the
     * later calls are made.
     */
    private void setUp() throws Exception {
        IabHelperForUnity.startSetup("Setup", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        assertEquals("0", Game.last("Setup.recieveNativeMessage"));
    }

    /**
     * Starts a purchase with request code 1001, then hands the activity a result carrying the
     * given JSON and signature by calling the protected onActivityResult through reflection. The
     * receiver's last message is the outcome.
     */
    private String buy(String receiver, int resultCode, String json, String signature) throws Exception {
        IabHelperForUnity.launchPurchaseFlow(receiver, "gem", "inapp", 1001, "payload");
        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, 1001),
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, data));
        return Game.last(receiver + ".recieveNativeMessage");
    }

    @Test
    public void callsBeforeSetupAreRefused() throws Exception {
        // Before setup every call is refused: the four query and consume calls report 666, the
        // purchase flow reports 667, and no activity result is handled.
        IabHelperForUnity.queryInventorySkuAsync(new String[] {"gem"}, "Sku");
        IabHelperForUnity.getQueryInventoryAsync("Count");
        IabHelperForUnity.queryInventoryAsync("Owned");
        IabHelperForUnity.consumeAsync("Consume", "inapp", GEM, "");
        IabHelperForUnity.launchPurchaseFlow("Buy", "gem", "inapp", 1001, "");
        assertEquals("666 666 666 666 667", String.join(" ", Game.last("Sku.recieveNativeMessage"),
                Game.last("Count.recieveNativeMessage"), Game.last("Owned.recieveNativeMessage"),
                Game.last("Consume.recieveNativeMessage"), Game.last("Buy.recieveNativeMessage")));
        assertFalse(IabHelperForUnity.handleActivityResult(1001, Activity.RESULT_OK, new Intent()));
        // Setup with a key that is not an encoded public key reports 777.
        Robolectric.buildActivity(MainActivity.class).setup();
        IabHelperForUnity.startSetup("Store", "key");
        assertEquals("777", Game.last("Store.recieveNativeMessage"));
    }

    @Test
    public void skuQueryReturnsTheStoreDetails() throws Exception {
        store.addSkuDetails("{\"productId\":\"gem\",\"price\":\"1.00\"}");
        setUp();
        // The reply is code 0, a semicolon, then a JSON array of the details the store knows; the
        // unknown SKU is simply absent.
        IabHelperForUnity.queryInventorySkuAsync(new String[] {"gem", "unknown"}, "Sku");
        assertEquals("0;[{\"productId\":\"gem\",\"price\":\"1.00\"}]", Game.last("Sku.recieveNativeMessage"));
    }

    @Test
    public void ownedPurchasesAreCheckedCountedDeliveredAndConsumed() throws Exception {
        store.addPurchase(GEM, sign(GEM));
        store.addPurchase(GOLD, sign(GOLD));
        // The third purchase carries GEM's signature over different data, so it fails verification
        // and is left out: the count is 2, and two receivers are enough.
        store.addPurchase("{\"productId\":\"fake\",\"purchaseToken\":\"t3\"}", sign(GEM));
        setUp();
        IabHelperForUnity.getQueryInventoryAsync("Count");
        assertEquals("0;2", Game.last("Count.recieveNativeMessage"));
        // Receiver names separated by semicolons each get one owned purchase as
        // type;json;signature. Here First gets GEM and Second gets GOLD.
        IabHelperForUnity.queryInventoryAsync("First;Second");
        assertEquals("inapp;" + GOLD + ";" + sign(GOLD), Game.last("Second.recieveNativeMessage"));
        String[] first = Game.last("First.recieveNativeMessage").split(";");
        assertEquals(GEM, first[1]);

        // Consuming passes back the three fields as received. A second consume of the same
        // purchase reports 8.
        IabHelperForUnity.consumeAsync("Consume", first[0], first[1], first[2]);
        assertEquals("0", Game.last("Consume.recieveNativeMessage"));
        IabHelperForUnity.consumeAsync("Again", first[0], first[1], first[2]);
        assertEquals("8", Game.last("Again.recieveNativeMessage"));
    }

    @Test
    public void purchaseResultsAreDeliveredOnlyWhenSigned() throws Exception {
        setUp();
        // A valid purchase reports 0 followed by type, JSON and signature. A signature over other
        // data and a cancelled result both report 778.
        assertEquals("0;inapp;" + GEM + ";" + sign(GEM), buy("Paid", Activity.RESULT_OK, GEM, sign(GEM)));
        assertEquals("778", buy("Forged", Activity.RESULT_OK, GEM, sign(GOLD)));
        assertEquals("778", buy("Cancelled", Activity.RESULT_CANCELED, null, null));

        // A second flow started while one is still open reports 556. After dispose, calls are
        // refused with 666 as before setup.
        IabHelperForUnity.launchPurchaseFlow("Pending", "gem", "inapp", 1001, "");
        IabHelperForUnity.launchPurchaseFlow("Twice", "gold", "inapp", 1002, "");
        assertEquals("556", Game.last("Twice.recieveNativeMessage"));
        IabHelperForUnity.dispose();
        IabHelperForUnity.getQueryInventoryAsync("Disposed");
        assertEquals("666", Game.last("Disposed.recieveNativeMessage"));
    }
}
