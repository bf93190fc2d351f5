package com.ixvatra.pokebel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.galnenia.avabel.ExtendedUnityPlayerActivity;
import com.galnenia.avabel.util.IabHelperForUnity;
import com.ixvatra.pokebel.unity.UnityPlugins;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric plays Android and this class plays the game's C#. It launches both game
 * activities, calls a few plug-ins as the game would, and prints what reached the game.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = UnityPlayer.currentActivity;
        System.out.println("SDKInit -> " + UnityPlugins.SDKInit(activity, "wx-app-id", "Sdk", "onPay", "onAuth"));
        System.out.println("CheckPermission -> " + UnityPlugins.CheckPermission(activity));
        UnityPlugins.SetXigncodeUserInfo("player-1");
        System.out.println("GetCookieV2BySeed -> " + UnityPlugins.GetCookieV2BySeed("seed"));
        UnityPlugins.WxLogin(activity, "wx-app-id");
        main.pause().stop().destroy();

        ActivityController<ExtendedUnityPlayerActivity> extended = Robolectric.buildActivity(ExtendedUnityPlayerActivity.class).setup();
        extended.get().setTextEntry(1, "Welcome", 24, 16, 16, 0);
        // The host's part: the Play-store stand-in answers the billing bind.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingServiceStandIn"), new BillingServiceStandIn(activity));
        IabHelperForUnity.startSetup("Shop", "");
        shadowOf(Looper.getMainLooper()).idle();
        IabHelperForUnity.queryInventorySkuAsync(new String[] {"gem100"}, "Shop");
        // The query answers from a thread of its own through the main looper.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag(UnityPlayer.MESSAGE_TAG).size() < 5; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        extended.pause().stop().destroy();

        System.out.println("Messages that reached the game:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.MESSAGE_TAG)) {
            System.out.println("  " + item.msg);
        }
    }
}
