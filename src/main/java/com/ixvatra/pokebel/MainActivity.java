/*
 * Hosts the Unity player and ties the Xigncode client to the activity lifecycle. onCreate
 * initializes the client with this activity as its callback, and onPause, onResume and onDestroy
 * forward to the client before calling the superclass. Runtime permission results and Xigncode
 * detections are turned into JSON strings and sent to the Unity object named Init, to
 * onPermissionNotify and onXigncodeNotify respectively. The PermissionCode constants from
 * UnityPlugins supply the state values, and REQUIRE_PERMISSIONS matches the request code that
 * UnityPlugins.RequirePermissions uses.
 */
package com.ixvatra.pokebel;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;
import com.ixvatra.pokebel.unity.UnityPlugins.PermissionCode;

public class MainActivity extends UnityPlayerActivity implements XigncodeClientSystem.Callback {

    private static String Tag = "UnityMain";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        XigncodeClient xigncode = XigncodeClient.getInstance();
        String xigncodeLicenseCode = "YOUR_XIGNCODE_LICENSE";

        // A nonzero return from initialize is reported through the same OnHackDetected path as a
        // runtime detection, with the message InitFail, so Unity learns of init failures on
        // onXigncodeNotify.
        int retval = xigncode.initialize(this, xigncodeLicenseCode, "", this);
        if(retval != 0 )
        {
            OnHackDetected(retval,"InitFail");
        }
        else
        {
            Log.d(Tag, "xign code success");
        }
    }

    @Override
    protected void onDestroy() {
        XigncodeClient.getInstance().cleanup();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        XigncodeClient.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        XigncodeClient.getInstance().onResume();
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults) {
        // Example: for request 101 with permissions {A, B} and grantResults {GRANTED, DENIED}, the
        // state is 3 (NEED_REQUIRE_AGAIN) and msg is ["B"]. If every permission is granted, the
        // state is 0 with msg []. An empty grantResults array means the request was interrupted
        // and is reported as REQUIRE_CANCEL.
        int state = PermissionCode.UNKNOWN_ERROR;
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        switch (requestCode){
            case PermissionCode.REQUIRE_PERMISSIONS:{
                if (grantResults.length > 0){
                    state = PermissionCode.REQUIRE_SUCCESS;
                    int index = 0;
                    for (int i = 0; i < grantResults.length; ++i){
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                            state = PermissionCode.NEED_REQUIRE_AGAIN;
                            // index counts only denied entries, so commas go between denied names
                            // and not by position i.
                            if (index != 0)
                                sb.append(',');
                            sb.append('\"').append(permissions[i]).append('\"');
                            ++index;
                        }
                    }
                }
                else{
                    state = PermissionCode.REQUIRE_CANCEL;
                    Log.e(Tag, "cancel");
                    sb.append('\"').append("cancel").append('\"');
                }
                break;
            }
            default:{
                state = PermissionCode.UNKNOWN_ERROR;
                Log.e(Tag, "unknown");
                sb.append('\"').append("unknown").append('\"');
                break;
            }
        }

        sb.append(']');

        // msg is the JSON array built in sb, so it is inserted without surrounding quotes.
        String json = String.format("{ \"state\" : %d , \"msg\" : %s }", state, sb.toString());
        UnityPlayer.UnitySendMessage("Init","onPermissionNotify", json);
    }

    @Override
    public void OnHackDetected(int error, String message) {
        // The error is formatted as eight hex digits. A zero error is still sent to Unity but is
        // not logged.
        String json = String.format("{ \"code\" : %08x , \"msg\" : \"%s \" }", error, message);
        if(error != 0)
        {
            Log.e(Tag,json);
        }
        UnityPlayer.UnitySendMessage("Init","onXigncodeNotify", json);
    }

    /**
     * This callback has an empty body, and SendPacket below always returns 0.
     */
    @Override
    public void OnLog(String message) {
    }

    @Override
    public int SendPacket(byte[] packet) {
        return 0;
    }
}
