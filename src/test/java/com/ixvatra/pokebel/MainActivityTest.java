/*
 * Checks what the game's main activity reports to the Init game object. The anti-cheat start-up
 * result arrives as a hand-built text, and permission results arrive as JSON with a state number
 * and a message array. Permission reports are reparsed with JSONObject so formatting differences
 * do not matter.
 */
package com.ixvatra.pokebel;

import static org.junit.Assert.assertEquals;

import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    @Test
    public void launchReportsRefusedAntiCheatLicence() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The start-up report is compared as a raw string, since its leading-zero code is not
        // valid JSON.
        assertEquals("{ \"code\" : 00000001 , \"msg\" : \"InitFail \" }", Game.last("Init.onXigncodeNotify"));
    }

    /**
     * Parses and reserializes the last permission report, so spacing in the activity's output does
     * not affect the comparison.
     */
    private static String report() throws Exception {
        return new JSONObject(Game.last("Init.onPermissionNotify")).toString();
    }

    @Test
    public void permissionResultsReachTheGame() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] names = {"a", "b", "c"};

        // With request code 101, all granted gives state 0 and an empty list, and denials give
        // state 3 listing only the denied names. Empty arrays, which the platform sends when the
        // request is interrupted, give 1 with cancel. Any other request code gives 16 with
        // unknown.
        activity.onRequestPermissionsResult(101, names, new int[] {GRANTED, GRANTED, GRANTED});
        assertEquals("{\"state\":0,\"msg\":[]}", report());

        activity.onRequestPermissionsResult(101, names, new int[] {DENIED, GRANTED, DENIED});
        assertEquals("{\"state\":3,\"msg\":[\"a\",\"c\"]}", report());

        activity.onRequestPermissionsResult(101, new String[0], new int[0]);
        assertEquals("{\"state\":1,\"msg\":[\"cancel\"]}", report());

        activity.onRequestPermissionsResult(7, names, new int[] {GRANTED, GRANTED, GRANTED});
        assertEquals("{\"state\":16,\"msg\":[\"unknown\"]}", report());
    }
}
