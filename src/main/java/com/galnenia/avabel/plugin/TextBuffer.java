package com.galnenia.avabel.plugin;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Text entries drawn over the game view, by id. The game sets and removes them from its own
 * thread while the UI thread draws them, and the view is redrawn after each change.
 */
public class TextBuffer {
    private static class Entry {
        int slot;
        int x, y, width, height;
        String[] text;
        int[] color;
        float textSize;
        int style;
        int effect;
        boolean defaultFont;
    }

    private final Map<Integer, Entry> mEntries = new HashMap<Integer, Entry>();
    private View mView;

    public void setView(View view) {
        mView = view;
    }

    /**
     * A box at x, y of width and height holding one line per text, each in its ARGB color (white
     * where no color is given). Entries of a higher slot are drawn over those of a lower one.
     * style is a Typeface style such as Typeface.BOLD; a non-zero effect draws a shadow.
     */
    public void setEntry(int id, int slot, int x, int y, int width, int height, String[] text, int[] color, int style, int effect) {
        Entry entry = new Entry();
        entry.slot = slot;
        entry.x = x;
        entry.y = y;
        entry.width = width;
        entry.height = height;
        entry.text = text;
        entry.color = color;
        entry.textSize = text.length > 0 ? (float) height / text.length : 0;
        entry.style = style;
        entry.effect = effect;
        put(id, entry);
    }

    /**
     * One white line at x, y in ptSize points. As in AndroidPluginUtil, type 0 takes the loaded
     * font and any other type the default one.
     */
    public void setEntry(int id, String text, int ptSize, int x, int y, int type) {
        Entry entry = new Entry();
        entry.x = x;
        entry.y = y;
        entry.text = new String[] {text};
        entry.color = new int[] {Color.WHITE};
        entry.textSize = ptSize;
        entry.defaultFont = type != 0;
        put(id, entry);
    }

    public void removeEntry(int id) {
        synchronized (mEntries) {
            mEntries.remove(id);
        }
        invalidate();
    }

    private void put(int id, Entry entry) {
        synchronized (mEntries) {
            mEntries.put(id, entry);
        }
        invalidate();
    }

    private void invalidate() {
        if (mView != null) mView.postInvalidate();
    }

    /**
     * Draws every entry, each from the top left of its position, in the given font (null for the
     * default one).
     */
    public void draw(Canvas canvas, Typeface font) {
        List<Entry> entries;
        synchronized (mEntries) {
            entries = new ArrayList<Entry>(mEntries.values());
        }
        Collections.sort(entries, new Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                return Integer.compare(a.slot, b.slot);
            }
        });
        for (Entry entry : entries) {
            Paint base = new Paint(Paint.ANTI_ALIAS_FLAG);
            base.setTypeface(Typeface.create(entry.defaultFont || font == null ? Typeface.DEFAULT : font, entry.style));
            base.setTextSize(entry.textSize);
            if (entry.effect != 0) {
                base.setShadowLayer(1, 1, 1, Color.BLACK);
            }
            canvas.save();
            if (entry.width > 0 && entry.height > 0) {
                canvas.clipRect(entry.x, entry.y, entry.x + entry.width, entry.y + entry.height);
            }
            float top = -base.getFontMetrics().top;
            for (int i = 0; i < entry.text.length; ++i) {
                Paint paint = new Paint(base);
                paint.setColor(entry.color != null && i < entry.color.length ? entry.color[i] : Color.WHITE);
                canvas.drawText(entry.text[i], entry.x, entry.y + i * entry.textSize + top, paint);
            }
            canvas.restore();
        }
    }
}
