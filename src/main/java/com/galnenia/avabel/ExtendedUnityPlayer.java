package com.galnenia.avabel;

import android.app.Activity;
import android.graphics.Canvas;

import com.galnenia.avabel.plugin.TextBuffer;
import com.unity3d.player.UnityPlayer;

/**
 * The Unity player with the TextBuffer's entries drawn over it, in the font that AndroidPluginUtil
 * loaded.
 */
public class ExtendedUnityPlayer extends UnityPlayer {
    private final TextBuffer mTextBuffer;

    public ExtendedUnityPlayer(Activity activity, TextBuffer textBuffer) {
        super(activity);
        mTextBuffer = textBuffer;
        textBuffer.setView(this);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        mTextBuffer.draw(canvas, AndroidPluginUtil.m_typeface);
    }
}
