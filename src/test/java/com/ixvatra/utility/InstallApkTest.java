package com.ixvatra.utility;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.ixvatra.pokebel.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InstallApkTest {
    @Test
    public void installStartsThePackageInstallerForAFileThatExists() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = UnityPlayer.currentActivity;
        Application application = activity.getApplication();
        File apk = new File(activity.getFilesDir(), "update/game.apk");
        apk.getParentFile().mkdirs();
        apk.createNewFile();

        InstallApk.GetInstance().installApp(new File(activity.getFilesDir(), "missing.apk").getPath());
        assertNull(shadowOf(application).getNextStartedActivity());

        InstallApk.GetInstance().installApp(apk.getPath());
        Intent install = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.ixvatra.pokebel.fileProvider/files/update/game.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags());
    }
}
