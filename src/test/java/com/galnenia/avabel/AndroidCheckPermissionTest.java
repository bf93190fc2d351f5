/*
 * Checks AndroidCheckPermission against a launched ExtendedUnityPlayerActivity. Setup registers
 * four platform permissions with the package manager, with INTERNET as normal and the rest as
 * dangerous, so their protection levels can be looked up. Each test calls CheckRequiredPermission
 * before RequestRequiredPermission. The request tests then check whether the settings screen opens
 * or a permission dialog is asked for, and what the game is sent when settings closes.
 */
package com.galnenia.avabel;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.provider.Settings;

import com.ixvatra.pokebel.Game;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AndroidCheckPermissionTest {
    private ExtendedUnityPlayerActivity activity;

    @Before
    public void launch() {
        Robolectric.buildActivity(ExtendedUnityPlayerActivity.class).setup();
        // Setup leaves the launched activity in UnityPlayer.currentActivity, which is where the
        // test reads it from.
        activity = (ExtendedUnityPlayerActivity) UnityPlayer.currentActivity;
        // The platform's permissions, as a device knows them.
        for (String name : new String[] {INTERNET, WRITE_EXTERNAL_STORAGE,
                READ_EXTERNAL_STORAGE, READ_PHONE_STATE}) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            // Only INTERNET is normal; the other three are dangerous and so are the ones that
            // decide the check.
            info.protectionLevel = name.equals(INTERNET)
                    ? PermissionInfo.PROTECTION_NORMAL : PermissionInfo.PROTECTION_DANGEROUS;
            shadowOf(activity.getPackageManager()).addPermissionInfo(info);
        }
    }

    @Test
    public void checkIsTrueWhileADangerousPermissionIsDenied() {
        // The first permission asked for is one this device does not define.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.ixvatra.pokebel")
                .requestedPermissions[0] = "com.vendor.permission.PUSH";
        // The check stays true while any dangerous permission is denied: with all three denied,
        // and again with only READ_PHONE_STATE left, until that one is also granted.
        assertTrue(AndroidCheckPermission.CheckRequiredPermission(activity));
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE,
                READ_EXTERNAL_STORAGE);
        assertTrue(AndroidCheckPermission.CheckRequiredPermission(activity));
        shadowOf(activity.getApplication()).grantPermissions(READ_PHONE_STATE);
        assertFalse(AndroidCheckPermission.CheckRequiredPermission(activity));
    }

    @Test
    public void requestOpensSettingsWhenNoDialogCanShow() throws Exception {
        AndroidCheckPermission.CheckRequiredPermission(activity);
        AndroidCheckPermission.RequestRequiredPermission(activity);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // Settings is started for result with request code 1 and a package URI for the app.
        assertEquals(1, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.ixvatra.pokebel", settings.intent.getDataString());

        // Closing settings hands back result code 0, and the game is then expected to receive an
        // empty message under "PluginReceiver.OnCloseSettings".
        shadowOf(activity).receiveResult(settings.intent, 0, new Intent());
        assertEquals("", Game.last("PluginReceiver.OnCloseSettings"));
    }

    @Test
    public void requestAsksForTheDeniedPermissionsWhenADialogCanShow() {
        // WRITE_EXTERNAL_STORAGE is granted and the other two dangerous permissions can show a
        // rationale, so two permissions are expected in one request under
        // REQUEST_AVABEL_PERMISSION.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        AndroidCheckPermission.CheckRequiredPermission(activity);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        AndroidCheckPermission.RequestRequiredPermission(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(AndroidCheckPermission.REQUEST_AVABEL_PERMISSION, request.requestCode);
        assertEquals(2, request.requestedPermissions.length);
    }
}
