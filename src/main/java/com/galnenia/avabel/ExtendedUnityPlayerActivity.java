package com.galnenia.avabel;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.galnenia.avabel.plugin.TextBuffer;
import com.galnenia.avabel.util.IabHelperForUnity;
import com.unity3d.player.UnityPlayer;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;

/**
 * Hosts the Unity player and a TextBuffer overlay, and forwards lifecycle and key events to the
 * player. Permission, settings and XigncodeClient results go to the Unity object "PluginReceiver".
 */
public class ExtendedUnityPlayerActivity extends Activity implements XigncodeClientSystem.Callback, ActivityCompat.OnRequestPermissionsResultCallback
{
    public Handler handler;

    //GalneniaAuth画面を開くためのリクエストコード
    private static final int GalneniaAuthActivityResultCode = 1001;

	// アプリ設定画面に遷移するためのRequestCode
	public static final int REQUEST_APP_SETTING_CODE = 1;

    private ExtendedUnityPlayer mUnityPlayer;
	private View contentView = null;

	public View getContentView() { return contentView; }

	private TextBuffer mTextBuffer;

	public void setTextEntry(int id, int slot, int x, int y, int width, int height, String[] text, int[] color, int style, int effect) {
		mTextBuffer.setEntry(id, slot, x, y, width, height, text, color, style, effect);
	}

	public void setTextEntry(int id, String text, int ptSize, int x, int y, int type) {
		mTextBuffer.setEntry(id, text, ptSize, x, y, type);
	}

	public void removeTextEntry(int id) {
		mTextBuffer.removeEntry(id);
	}

    // Setup activity layout
	@Override protected void onCreate(Bundle savedInstanceState)
    {
        if (null != mUnityPlayer) {
			mUnityPlayer.quit();
			mUnityPlayer = null;
		}

		// call Activity.onCreate()
        super.onCreate(savedInstanceState);

        // Created on the main thread, so posted runnables run on the UI thread.
        handler = new Handler();
        mTextBuffer = new TextBuffer();

        // remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                  WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // create player
        mUnityPlayer = new ExtendedUnityPlayer(this, mTextBuffer);
        // Falls back to 1 when the player settings have no "gles_mode".
        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        mUnityPlayer.init(glesMode, false);
		View playerView = mUnityPlayer.getView();
		setContentView(playerView);
		playerView.requestFocus();
		contentView = playerView;

		// Creating the channel again with the same ID does not reset the user's settings for it.
		// Pushes pick a channel through their android_channel_id.
		createChannelIfNeeded();
		//Xign Code Init
		if( isXCApp() ) {
		// Any non-zero result is shown in the same dialog used for detections, with info
		// "InitFail".
		int initRet =  XigncodeClient.getInstance().initialize(this, "XIGNCODE_LICENSE_KEY","", this);
		if (initRet != 0) OnHackDetected(initRet, "InitFail");
		}
    }

	@TargetApi(Build.VERSION_CODES.O)
	private void createChannelIfNeeded() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager =
				getSystemService(NotificationManager.class);

			// The user-visible name of the channel.
			CharSequence name = "asbPushNotificationChannel";
			// The channel's unique ID
			String id = "asbPushNotificationChannelID";
			// Create channel to show notifications.
			NotificationChannel channel
				= new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);

			notificationManager.createNotificationChannel(channel);
		}
	}

    @Override protected void onStart()
    {
        // call Activity.onStart()
        super.onStart();
    }

    @Override protected void onStop()
    {
        // call Activity.onStop()
        super.onStop();
    }

	// Quit Unity
	@Override protected void onDestroy ()
    {
		super.onDestroy();

		if( isXCApp() ) {
				XigncodeClient.getInstance().cleanup();
		}

		mUnityPlayer.quit();
    }

	// Pause Unity
	@Override protected void onPause()
	{
		super.onPause();

		if( isXCApp() ) {
				XigncodeClient.getInstance().onPause();
		}

		mUnityPlayer.pause();
	}

	// Resume Unity
	@Override protected void onResume()
	{
		super.onResume();

		if( isXCApp() ) {
				XigncodeClient.getInstance().onResume();
		}

		mUnityPlayer.resume();
	}

	// This ensures the layout will be correct.
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	// Notify Unity of the focus change.
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	// Pass any events not handled by (unfocused) views straight to UnityPlayer
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.onKeyDown(keyCode, event);
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.onKeyUp(keyCode, event);
	}

	// 追加する場合は続けてif文を追加（リクエストコードで区別可能）
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Code 1 comes back from the app settings screen opened by AndroidCheckPermission. All
		// other codes go to the billing helper.
		if(requestCode == REQUEST_APP_SETTING_CODE) {
			UnityPlayer.UnitySendMessage("PluginReceiver", "OnCloseSettings", "");
		} else{
			super.onActivityResult(requestCode, resultCode, data);
			IabHelperForUnity.handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == AndroidCheckPermission.REQUEST_AVABEL_PERMISSION) {
			// One denial sends OnDenied and stops. OnGranted is sent only if no entry was denied,
			// which includes an empty result array.
			for(int i=0;i<permissions.length;i++) {
				// grantResultsがPERMISSION_GRANTEDじゃないなら
				if(grantResults[i]!= PackageManager.PERMISSION_GRANTED) {
					// Unityに許可されなかったことを伝える
					UnityPlayer.UnitySendMessage("PluginReceiver", "OnDenied", "");
					return;
				}
			}
			// すべて許可されたことを伝える
			UnityPlayer.UnitySendMessage("PluginReceiver", "OnGranted", "");
		}
	}

	@Override
	public void OnLog(String message) {}

	@Override
	public int SendPacket(byte[] packet) {
		return 0;
	}

	@Override
	public void OnHackDetected(final int code, final String info) {
		// The callback may arrive off the main thread, so the dialog is built on the handler's UI
		// thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ExtendedUnityPlayerActivity.this);
				// The code prints as 8 uppercase hex digits, for example 255 gives "000000FF".
				builder.setMessage(info+"\n"+String.format("%08X", code));
				builder.create();
				builder.show();
			}});
	}

	public static String GetCookieCode() {
		// isXCApp always returns true, so "DEVELOPER" is never returned here.
		return isXCApp() ? XigncodeClient.getInstance().getCookie() : "DEVELOPER";
	}

	public static String GetCookieCode2(String str) {
		return isXCApp() ? XigncodeClient.getInstance().getCookie3(str) : "DEVELOPER";
	}

	public static void SetUserInfoToXigncode(String str) {
		if( isXCApp() ) {
			XigncodeClient.getInstance().setUserInfo(str);
		}
	}

	private static boolean isXCApp() {
		return true;
	}

	private final String XIGNCODE_INIT_FAIL_MSG = "InitFail";

	@Override
	public void onRestart(){
		super.onRestart();

		// Defaults to 1 (auto-rotate on) if the setting cannot be read.
		int autoRotate = 1;
		try {
			autoRotate = Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
		} catch (Exception e) {}

		// Sent on every restart so Unity picks up an auto-rotate change made while the app was
		// stopped.
		UnityPlayer.UnitySendMessage("PluginReceiver", "SetScreenRotation", String.valueOf(autoRotate));
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void SetChangeNavigationBarCallBack() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Uses the currently focused view. With no focus, no listener is installed and
				// Unity gets no navigation bar changes.
				View decorView = ExtendedUnityPlayerActivity.this.getCurrentFocus();
				if (decorView == null) return;

				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// visibility is sent as the raw system UI flags in decimal.
						UnityPlayer.UnitySendMessage("PluginReceiver", "OnChangeNavigationBar", String.valueOf(visibility));
					}
				});
			}
		});
	}
}
