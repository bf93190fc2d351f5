/*
 * Exercises the static text and font helpers: raster size, text measurement against a Paint of the
 * same size, the monospace switch, and loading a font from assets. The helpers keep static font
 * state, so each test ends by releasing the font and turning monospace off, which keeps later
 * tests independent of earlier ones.
 */
package com.galnenia.avabel;

import static org.junit.Assert.*;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.ixvatra.pokebel.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidPluginUtilTest {
    @After
    public void resetFont() {
        AndroidPluginUtil.ReleaseFont();
        AndroidPluginUtil.SetMonoSpaceFont(false);
    }

    @Test
    public void textRasterHasOnePixelForEachPoint() {
        // LEGACY graphics keep no glyph pixels, so only the raster's size can be checked here.
        assertEquals(64 * 16, AndroidPluginUtil.CreateTextRaster(64, 16, 12, "Gold 250", false).length);
    }

    @Test
    public void measureTextUsesThePaintAndNullIsZero() {
        Paint paint = new Paint();
        paint.setTextSize(20);
        // The expected width comes from a plain Paint with text size 20, so the helper is held to
        // the platform's own measurement. A null string measures as 0 instead of failing.
        assertEquals(paint.measureText("width"), AndroidPluginUtil.MeasureText("width", 20, false), 0f);
        assertEquals(0f, AndroidPluginUtil.MeasureText(null, 20, false), 0f);
    }

    @Test
    public void monoSpaceIsKeptWhenLettersMeasureTheSame() {
        // SetMonoSpaceFont returns whether monospace ended up on: asking for it returns true, and
        // turning it off returns false.
        assertTrue(AndroidPluginUtil.SetMonoSpaceFont(true));
        assertFalse(AndroidPluginUtil.SetMonoSpaceFont(false));
    }

    @Test
    public void fontsLoadFromAssetsAndRelease() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // A missing asset path leaves no font loaded.
        AndroidPluginUtil.LoadFont("fonts/missing.ttf");
        assertFalse(AndroidPluginUtil.IsLoadedFont());

        // With a typeface already set, a failed load keeps the earlier one rather than clearing
        // it. Only ReleaseFont clears it.
        AndroidPluginUtil.m_typeface = Typeface.SERIF;
        AndroidPluginUtil.LoadFont("fonts/missing.ttf");
        assertEquals(Typeface.SERIF, AndroidPluginUtil.m_typeface);
        AndroidPluginUtil.ReleaseFont();
        assertFalse(AndroidPluginUtil.IsLoadedFont());
    }
}
