/*
 * Tests the static plugin entry points the game calls with its current activity: SDK
 * initialisation, cancelling notifications, opening URLs, checking and requesting permissions, and
 * cookies from the anti-cheat client. Each test launches the main activity and passes
 * UnityPlayer.currentActivity to the plugins.
 */
package com.ixvatra.pokebel.unity;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galnenia.avabel.ExtendedUnityPlayerActivity;
import com.ixvatra.pokebel.MainActivity;
import com.unity3d.player.UnityPlayer;
import com.wellbia.xigncode.XigncodeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginsTest {
    private Activity activity;

    @Before
    public void launchGame() {
        Robolectric.buildActivity(MainActivity.class).setup();
        activity = UnityPlayer.currentActivity;
    }

    @Test
    public void sdkInitReturnsVersionAndWeChatSupport() {
        // The reply carries the app's version code and name, and wxSupport is false with no WeChat
        // package installed.
        assertEquals("{\"versionCode\":\"1\", \"versionName\":\"1.0\",\"wxSupport\":false}",
                UnityPlugins.SDKInit(activity, "wx0", "Sdk", "onPay", "onAuth"));
    }

    @Test
    public void createCancelsNotificationsAndOpenUrlStartsView() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted just before Create is gone afterwards, so Create cancels it.
        manager.notify(1, new android.app.Notification());
        UnityPlugins.Create(activity, "1.0", "", false);
        assertEquals(0, shadowOf(manager).size());

        UnityPlugins.OpenUrl(activity, "https://example.com/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());
    }

    @Test
    public void checkPermissionListsWhatIsNotGranted() {
        // With nothing granted, the three storage and phone-state permissions are listed in this
        // order. After two are granted, only the missing read permission remains.
        assertEquals("[\"android.permission.WRITE_EXTERNAL_STORAGE\",\"android.permission.READ_EXTERNAL_STORAGE\","
                + "\"android.permission.READ_PHONE_STATE\"]", UnityPlugins.CheckPermission(activity));
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE,
                READ_PHONE_STATE);
        assertEquals("[\"android.permission.READ_EXTERNAL_STORAGE\"]", UnityPlugins.CheckPermission(activity));
    }

    @Test
    public void requirePermissionsRequestsWithCode101() {
        String[] wanted = {READ_PHONE_STATE};
        // Requests go out with request code 101, the code that MainActivityTest's permission
        // results use.
        UnityPlugins.RequirePermissions(activity, wanted);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertEquals(wanted[0], request.requestedPermissions[0]);
    }

    @Test
    public void cookiesComeFromTheAntiCheatClient() {
        // The plugin and the activity both return the anti-cheat client's own cookies for the same
        // seed. GetCookieCode2 on the activity gives the V3 cookie, not V2.
        XigncodeClient client = XigncodeClient.getInstance();
        UnityPlugins.SetXigncodeUserInfo("player-1");
        String v2 = UnityPlugins.GetCookieV2BySeed("seed");
        String v3 = UnityPlugins.GetCookieV3BySeed("seed");
        assertEquals(client.getCookie2("seed"), v2);
        assertEquals(client.getCookie3("seed"), v3);
        assertEquals(v3, ExtendedUnityPlayerActivity.GetCookieCode2("seed"));
        assertEquals(client.getCookie(), ExtendedUnityPlayerActivity.GetCookieCode());

        // Setting user info through the activity changes the V2 cookie for the same seed, so both
        // entry points feed the same client.
        ExtendedUnityPlayerActivity.SetUserInfoToXigncode("player-2");
        assertNotEquals(v2, UnityPlugins.GetCookieV2BySeed("seed"));
    }
}
