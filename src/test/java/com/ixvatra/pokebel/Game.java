package com.ixvatra.pokebel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Reads what reached the game through the Unity stand-in's log. */
public final class Game {
    private Game() {}

    /** The messages sent to gameObject.method, in order. */
    public static List<String> sent(String target) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.MESSAGE_TAG)) {
            if (item.msg.startsWith(target + " ")) messages.add(item.msg.substring(target.length() + 1));
        }
        return messages;
    }

    /** The last message sent to gameObject.method, waiting up to two seconds for other threads. */
    public static String last(String target) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> messages = sent(target);
            if (!messages.isEmpty()) return messages.get(messages.size() - 1);
            Thread.sleep(10);
        }
        return null;
    }
}
