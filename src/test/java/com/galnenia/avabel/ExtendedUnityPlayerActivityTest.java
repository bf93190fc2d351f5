/*
 * Drives the game's player activity through its lifecycle with Robolectric and reads what reached
 * the Unity player and the game. The player view's calls are logged under the UnityPlayer tag, so
 * lifecycle forwarding can be checked by order. Messages to game objects are read through Game.
 * Tests cover setup (content view, focus, notification channel, start-up dialog), the
 * navigation-bar callback, text entries drawn over the player, and permission results.
 */
package com.galnenia.avabel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.*;
import android.provider.Settings;
import android.view.*;

import com.ixvatra.pokebel.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExtendedUnityPlayerActivityTest {
    private ActivityController<ExtendedUnityPlayerActivity> controller;
    private ExtendedUnityPlayerActivity activity;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(ExtendedUnityPlayerActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Collects the messages logged under the UnityPlayer tag in the order they were logged, so the
     * forwarded calls can be compared as one list.
     */
    private static List<String> playerCalls() {
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(item -> item.msg).toList();
    }

    @Test
    public void launchShowsPlayerAndForwardsEvents() throws Exception {
        View player = activity.getContentView();
        assertTrue(player instanceof ExtendedUnityPlayer);
        // The player is the first child of the content frame, and views added later stack above
        // it.
        assertSame(player, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(player.hasFocus());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Setup alone creates the notification channel under this id, before any notification is
        // posted.
        assertNotNull(manager.getNotificationChannel("asbPushNotificationChannelID"));
        // Setup also shows a dialog whose message is the start-up failure name and its code on
        // separate lines.
        assertEquals("InitFail\n00000001", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Pausing and losing focus before the key events fixes the order the player must log. Key
        // code 4 is KEYCODE_BACK.
        controller.pause().windowFocusChanged(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The list starts with init and resume from setup, so an extra forwarded call or one out
        // of order fails the whole comparison.
        assertEquals(List.of("init 1", "resume", "pause", "windowFocusChanged false", "onKeyDown 4", "onKeyUp 4"), playerCalls());

        // With auto-rotation switched off, resuming again sends the setting's value 0 to the
        // game's screen-rotation receiver.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        controller.stop().restart().resume();
        assertEquals("0", Game.last("PluginReceiver.SetScreenRotation"));
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // assertSame shows that the configuration change did not recreate the activity; the change
        // is forwarded to the player instead.
        assertSame(activity, controller.configurationChange(landscape).get());
        assertTrue(playerCalls().contains("configurationChanged"));
        // Destroying the activity makes the player quit.
        controller.pause().stop().destroy();
        assertTrue(playerCalls().contains("quit"));
    }

    @Test
    public void navigationBarChangesReachTheGame() throws Exception {
        // Robolectric's activity answers getCurrentFocus only with the view set here.
        shadowOf(activity).setCurrentFocus(activity.getWindow().getCurrentFocus());
        // The main looper is idled after registering, so anything the registration posted has run
        // before the visibility change is dispatched.
        activity.SetChangeNavigationBarCallBack();
        ShadowLooper.idleMainLooper();
        activity.getContentView().dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // The game receives the raw flag value: SYSTEM_UI_FLAG_HIDE_NAVIGATION is 2, which is sent
        // as the string "2".
        assertEquals("2", Game.last("PluginReceiver.OnChangeNavigationBar"));
    }

    /**
     * Draws the player into a fresh 200 by 100 bitmap and returns the canvas shadow, which records
     * each drawText call. Each new canvas starts an empty history, so the counts reflect one draw.
     */
    private ShadowCanvas drawPlayer() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        activity.getContentView().draw(canvas);
        return shadowOf(canvas);
    }

    @Test
    public void textEntriesAreDrawnOverThePlayer() {
        // Entry 1 draws its text once, at x 10, and in white.
        activity.setTextEntry(1, "Score", 20, 10, 30, 0);
        ShadowCanvas canvas = drawPlayer();
        assertEquals(1, canvas.getTextHistoryCount());
        assertEquals("Score", canvas.getDrawnTextEvent(0).text);
        assertEquals(10f, canvas.getDrawnTextEvent(0).x, 0f);
        assertEquals(Color.WHITE, canvas.getDrawnTextEvent(0).paint.getColor());

        // Setting id 1 again replaces its text rather than adding an entry. Id 2 is a two-line
        // entry: the first line takes red from the one-colour array and the second, with no colour
        // left, falls back to white.
        activity.setTextEntry(1, "Best", 20, 10, 30, 0);
        activity.setTextEntry(2, 1, 50, 40, 100, 40, new String[] {"red", "plain"}, new int[] {Color.RED}, 0, 0);
        canvas = drawPlayer();
        assertEquals(3, canvas.getTextHistoryCount());
        assertEquals("Best", canvas.getDrawnTextEvent(0).text);
        assertEquals("red", canvas.getDrawnTextEvent(1).text);
        assertEquals(Color.RED, canvas.getDrawnTextEvent(1).paint.getColor());
        // Consecutive lines of entry 2 sit 20 units apart vertically.
        assertEquals(20f, canvas.getDrawnTextEvent(2).y - canvas.getDrawnTextEvent(1).y, 0.01f);
        assertEquals(Color.WHITE, canvas.getDrawnTextEvent(2).paint.getColor());

        // Removing id 1 leaves only entry 2's two lines.
        activity.removeTextEntry(1);
        canvas = drawPlayer();
        assertEquals(2, canvas.getTextHistoryCount());
        assertEquals("red", canvas.getDrawnTextEvent(0).text);
    }

    @Test
    public void permissionAndSettingsResultsReachTheGame() throws Exception {
        String[] names = {"android.permission.READ_PHONE_STATE", "android.permission.READ_EXTERNAL_STORAGE"};
        int granted = PackageManager.PERMISSION_GRANTED;
        // With both permissions granted the game gets one OnGranted. A later partial denial sends
        // OnDenied and no second OnGranted, so any denial in the set counts as a denial.
        activity.onRequestPermissionsResult(AndroidCheckPermission.REQUEST_AVABEL_PERMISSION, names, new int[] {granted, granted});
        assertEquals(1, Game.sent("PluginReceiver.OnGranted").size());
        activity.onRequestPermissionsResult(AndroidCheckPermission.REQUEST_AVABEL_PERMISSION, names,
                new int[] {granted, PackageManager.PERMISSION_DENIED});
        assertEquals(1, Game.sent("PluginReceiver.OnDenied").size());
        assertEquals(1, Game.sent("PluginReceiver.OnGranted").size());
    }
}
