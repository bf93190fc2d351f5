package com.galnenia.asbpush;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Firebase service that posts its own notification only for data messages whose "asbPush_style" is
 * "Rich". Other data messages post nothing here.
 */
public class PushHandler extends FirebaseMessagingService
{
	public static String LOG_TAG = "asbPush"; // ログ用のTAG

	@Override
	public void onMessageReceived(RemoteMessage message) {
		Log.i(LOG_TAG, "asbPushHandler: onMessageReceived");

		// Check if message contains a data payload.
		if (message.getData().size() > 0) {
			Log.i(LOG_TAG, "onMessageReceived: handleIntent intent = " + message.getData().toString());
			String style = message.getData().get("asbPush_style");// 画像リッチかどうか確認
			// compareTo is case-sensitive, so "rich" or "RICH" does not match.
			if (style != null && style.compareTo("Rich") == 0) {
				ShowBigPictureStyle(message.getData());
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void ShowBigPictureStyle(Map<String, String> data)
	{
		// Parse the Notification
		String launch_bundle_name = data.get("bundle_name");
		String notification_title = data.get("title");
		String notification_message = data.get("body");
		String androidChannelID = data.get("android_channel_id");
		String sound = data.get("sound");
		String badgeNumber = data.get("badge");
		Log.i(LOG_TAG, "PushHandler: ShowBigPictureStyle Sound = " + sound);
		Log.i(LOG_TAG, "PushHandler: ShowBigPictureStyle Badge = " + badgeNumber);

		String imageUri = data.get("content_url");
		NotificationCompat.BigPictureStyle bigPictureStyle = null;
		Bitmap bm = null;
		if(imageUri != null)
		{
			// サムネイル処理
			bm = getBitmapfromUrl(imageUri);
			Log.i(LOG_TAG, "PushHandler: ShowBigPictureStyle bitmap = " + bm);
			if (bm != null)
			{
				bigPictureStyle = new NotificationCompat.BigPictureStyle();
				bigPictureStyle.setBigContentTitle(notification_title);
				bigPictureStyle.setSummaryText(notification_message);
				bigPictureStyle.bigPicture(bm);
			}
		}

		// 呼び出す起動クラスを指定する。
		PackageManager packageManager = getPackageManager();
		// bundle_name picks the package whose launch activity opens on tap and whose icon
		// meta-data is read below.
		Intent launchIntent = packageManager.getLaunchIntentForPackage(launch_bundle_name);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addNextIntent(launchIntent);

		// pending 処理
		// Request code 0 with FLAG_UPDATE_CURRENT means each new push updates the extras of the
		// same pending intent.
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		// アイコンを取得
		int icon = 0;
		try {
			Log.i(LOG_TAG, "PushHandler: ShowBigPictureStyle bundleName = " + launch_bundle_name);
			ApplicationInfo ai = packageManager.getApplicationInfo(launch_bundle_name, PackageManager.GET_META_DATA);
			// A missing meta-data entry reads as 0, which falls back to the application's own
			// icon.
			icon = ai.metaData.getInt("com.google.firebase.messaging.default_notification_icon"); // フルカラーアイコン
			if(icon == 0) {
				icon = ai.icon; // デフォルトのアイコン指定
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// 通知を処理するハンドラーを定義する。
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, androidChannelID)
			.setSmallIcon(icon)
			.setAutoCancel(true)
			.setLargeIcon(bm)
			.setContentIntent(pendingIntent)
			.setContentTitle(notification_title)
			.setContentText(notification_message)
			.setStyle(bigPictureStyle);

		// sound の指定がある場合、デフォルトのPushを上書き
		if (sound != null)
		{
			// Any "sound" value, even an empty one, turns on default sound, vibration and lights.
			mBuilder.setDefaults(android.app.Notification.DEFAULT_ALL);
		}

		// The badge count itself is not used: any value other than "0" shows a number of 1.
		if (badgeNumber != null && !"0".equals(badgeNumber))
		{
			// 通知ドットを表示
			mBuilder.setNumber(1);
		}

		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		//通知を表示する。（IDは適当）
		Log.i(LOG_TAG, "PushHandler: ShowBigPictureStyle notify");
		// With the fixed ID 0, each push replaces the previous notification instead of stacking.
		notificationManager.notify(0, mBuilder.build());
	}
    
    /**
     * Returns null on any exception. decodeStream also gives null for data it cannot decode.
     */
    public Bitmap getBitmapfromUrl(String imageUrl){
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
             
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
             
            return bitmap;
             
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
