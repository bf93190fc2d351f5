package com.galnenia.avabel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.unity3d.player.UnityPlayer;

/**
 * Renders white text into bitmaps for textures. The font settings m_typeface and m_isMonoSpaceFont
 * are static and shared by every call.
 */
public class AndroidPluginUtil {

	//テクスチャに直接書き込み(先にテクスチャを作っておく必要有り)
	public static void CreateTextRasterDirect(int textID, int copyPosX, int copyPosY, int width, int height, int ptSize, String text, boolean isClone) {
		//glBindTextureによる転送を使いたい時は使う
		try {
			// All errors are swallowed, so a failed draw or upload leaves the texture unchanged.
			Bitmap bmp = CreateTextBmp(width, height, ptSize, text, isClone);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textID);
			GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, copyPosX, copyPosY, bmp);
		} catch (Throwable t) {
		}
	}

	//配列にテキストのピクセルデータを作成
	public static int[] CreateTextRaster(int width, int height, int ptSize, String text, boolean isClone) {
		// ARGB ints with a row stride of width. If drawing fails, the array stays all zero, which
		// is transparent.
		int[] pixFromStr = new int[width * height];
		try {
			Bitmap bmp = CreateTextBmp(width, height, ptSize, text, isClone);
			bmp.getPixels(pixFromStr, 0, width, 0, 0, width, height);
		} catch (Throwable t) {
		}

		return pixFromStr;
	}

	//テキストを描画したビットマップの生成
	protected static Bitmap CreateTextBmp(int width, int height, int ptSize, String text, boolean isClone) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Clears to transparent so only the glyph pixels are opaque.
		bmp.eraseColor(0);
		try {
			Paint mPaint = GetPaint(ptSize, isClone);
			Paint.FontMetrics fm = mPaint.getFontMetrics(); // Font情報

			Canvas canvas = new Canvas(bmp);

			// Places the baseline so the font's top-to-bottom box sits at the bitmap's bottom. The
			// offset then shifts it down by 0.05 px per point: for example, 32pt gives 32*0.8/16 =
			// 1.6 px.
			float upper = height-(-fm.top+fm.bottom);
			float diff = 0.8f; // manual adjust
			float offset = ptSize * diff / 16.0f; // adjust on font point size
			canvas.drawText(text, 0, upper + offset + (-fm.top), mPaint);
		} catch (Throwable t) {
		}
		return bmp;
	}

	private static Paint GetPaint(int ptSize, boolean isClone)
	{
		Paint mPaint = new Paint();

		// Set font parameter.
		try {
			 mPaint.setTextSize(ptSize); // Font size
			 mPaint.setStyle(Style.FILL_AND_STROKE); // draw style:FILL_AND_STROKE
			 mPaint.setARGB(255, 255, 255, 255); // Set White(RGB)
			 mPaint.setAntiAlias(true);

			 // Clones always keep the default typeface.
			 if(!isClone) //複製以外は指定フォントの適用
			 {
				if(m_isMonoSpaceFont) {
					mPaint.setTypeface(Typeface.MONOSPACE);
				} else if(m_typeface != null) {
					mPaint.setTypeface(m_typeface);
				}
			 }
		} catch (Throwable t) {
		}
		return mPaint;
	}

	public static float MeasureText(String text, int ptSize, boolean isClone) {
		if(text == null) return 0;
		// Fallback width if measuring throws: for example, 5 characters at 20pt give 100.
		float size_f = text.length() * ptSize; // 一応、文字数*ポイントサイズで仮の幅を設定
		try {
			Paint paint = GetPaint(ptSize, isClone);
			size_f = paint.measureText(text);
		} catch (Throwable t) {
		}
		return size_f;
	}

	static boolean m_isMonoSpaceFont = false;

	/**
	 * Monospace is kept only if "i" and "M" measure the same at size 16. Returns the resulting
	 * flag.
	 */
	public static boolean SetMonoSpaceFont(boolean value) {
		m_isMonoSpaceFont = value;
		try {
			if (m_isMonoSpaceFont) {
				Paint paint = new Paint(); // Paintを作成
				paint.setTextSize(16); // Font size
				paint.setStyle(Style.STROKE); // draw style:STROKE
				paint.setARGB(255, 255, 255, 255); // Set White(RGB)
				paint.setAntiAlias(true);
				paint.setTypeface(Typeface.MONOSPACE);
				float sizeMono = paint.measureText("i");
				float m = paint.measureText("M");
				m_isMonoSpaceFont = sizeMono == m;
			}
		} catch (Throwable t) {
		}
		return m_isMonoSpaceFont;
	}

	static Typeface m_typeface;
	/**
	 * Loads only once; later calls are ignored until ReleaseFont. If loading fails, m_typeface
	 * stays null, so a later call tries again.
	 */
	public static void LoadFont(String str) {
		// 既に読み込み済み
		if (m_typeface != null)
			return;

		// nullチェック
		if (str == null || str == "") {
			return;
		}

		Activity activity = UnityPlayer.currentActivity;
		try {
			m_typeface = Typeface.createFromAsset(activity.getAssets(), str);
		} catch (Exception e) {
		}

	}

	public static void ReleaseFont() {
		m_typeface = null;
	}

	public static boolean IsLoadedFont() {
		return m_typeface != null;
	}
}
