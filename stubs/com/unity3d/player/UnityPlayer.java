/*
 * Stand-in for the Unity engine's player view. It is not the engine: it draws no game and runs no
 * scripts. Messages to the game are written to the Android log under the tag "Unity", and the
 * engine calls the activities make are written under the tag "UnityPlayer".
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static final String MESSAGE_TAG = "Unity";
    private static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    private final Bundle mSettings = new Bundle();

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(MESSAGE_TAG, gameObject + "." + method + " " + message);
    }

    public Bundle getSettings() { return mSettings; }

    public void init(int glesMode, boolean translucent) { Log.d(TAG, "init " + glesMode); }

    public View getView() { return this; }

    public void quit() { Log.d(TAG, "quit"); }

    public void pause() { Log.d(TAG, "pause"); }

    public void resume() { Log.d(TAG, "resume"); }

    public void configurationChanged(Configuration newConfig) { Log.d(TAG, "configurationChanged"); }

    public void windowFocusChanged(boolean hasFocus) { Log.d(TAG, "windowFocusChanged " + hasFocus); }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown " + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyUp " + keyCode);
        return super.onKeyUp(keyCode, event);
    }
}
