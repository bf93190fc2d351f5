/*
 * Static bridge that Unity calls into for login, payment, sharing, permission checks and Xigncode
 * cookies. SDKInit should run first, because it stores the Unity object and method names that
 * PayResult and AuthResult send to, and it registers the WeChat API. Alipay runs on a worker
 * thread and returns to the main thread through m_Handler, which parses the result and calls
 * PayResult. WeChat pay and share calls only pack their arguments into Intent extras and start
 * WxActivity.
 */
package com.ixvatra.pokebel.unity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.wellbia.xigncode.XigncodeClient;
import com.ixvatra.pokebel.unity.WxActivity.WxActionType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;

/**
 * Platform ids 0 to 6 go into the numeric platform field of the AuthResult JSON. Only WECHAT is
 * passed in this class.
 */
public class UnityPlugins  {
	public static final int UNKNOWN = 0;
	public static final int GUEST = 1;
	public static final int IXVATRA = 2;
	public static final int WECHAT = 3;
	public static final int QQ = 4;
	public static final int WEIBO = 5;
	public static final int ALI = 6;

	/**
	 * State codes for the permission JSON sent to Unity's onPermissionNotify. REQUIRE_PERMISSIONS
	 * is the request code passed to requestPermissions and matched in
	 * MainActivity.onRequestPermissionsResult, which uses UNKNOWN_ERROR for any other request
	 * code.
	 */
	public class PermissionCode{
		public static final int REQUIRE_SUCCESS = 0;
		public static final int REQUIRE_CANCEL = 1;
		public static final int API_NOT_SUPPORT = 2;
		public static final int NEED_REQUIRE_AGAIN = 3;

		public static final int REQUIRE_PERMISSIONS = 101;
		public static final int UNKNOWN_ERROR = 16;
	}

	private static IWXAPI m_WXapi;
	private static final String Tag = "UnityPlugins";
	/**
	 * These three names are empty strings until SDKInit sets them. PayResult sends to
	 * gameObject.payCallback, and AuthResult sends to gameObject.authCallback.
	 */
	private static String gameObject = "";
	private static String payCallback = "";
	private static String authCallback = "";
	private static String m_sWxAppId = "";
	/**
	 * Returns the id stored by SDKInit, or an empty string before it runs.
	 */
	public static String getWxAppId() {return m_sWxAppId;}

	/**
	 * Clears every notification that this app has posted.
	 */
	public static void Create(Activity activity, String appVer, String gaucs, boolean enableHttpMode)
	{
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

  	/**
  	 * Returns JSON such as {"versionCode":"12", "versionName":"1.0","wxSupport":true}. versionCode
  	 * is quoted as a string, while wxSupport is a bare boolean. If the package lookup fails,
  	 * versionCode stays 0 and versionName stays empty.
  	 */
  	public static String SDKInit(Activity activity, String wxAppId, String objectName, String payResultFuncName, String authResultFuncName)
	{
		m_sWxAppId = wxAppId;
		m_WXapi = WXAPIFactory.createWXAPI(activity, m_sWxAppId);
		m_WXapi.registerApp(m_sWxAppId);

		gameObject = objectName;
		payCallback = payResultFuncName;
		authCallback = authResultFuncName;

		PackageManager pm= activity.getPackageManager();
		int versionCode = 0;
		String versionName = "";
		try{
			PackageInfo pi= pm.getPackageInfo(activity.getPackageName(), 0);
			versionName = pi.versionName;
			versionCode = pi.versionCode;
			System.out.println(versionCode + " " + versionName);
		}catch (PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		return "{\"versionCode\":\"" + versionCode + "\"," +
				" \"versionName\":\"" + versionName + "\"," +
				"\"wxSupport\":" + m_WXapi.isWXAppInstalled() + "}";
	}

	public static String getDeviceId(Activity activity){
		return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Bound to the main looper so that the Alipay result, produced on a worker thread, is parsed
	 * and forwarded to Unity on the UI thread. Only message 0 is handled.
	 */
	@SuppressLint("HandlerLeak")
	private static Handler m_Handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				String strRet = (String) msg.obj;
				// The result string is split on ';' into key={value} parts. Each value is cut from
				// just after its key's "={" to the last '}' of that part, so resultStatus={9000}
				// yields 9000.
				String[] ret = strRet.split(";");
				String resultStatus = "";
				String result = "";
				String memo = "";
				for (String r:ret)
				{
					if (r.startsWith("resultStatus"))
						resultStatus = r.substring(r.indexOf("resultStatus={") + "resultStatus={".length(), r.lastIndexOf("}"));

					if (r.startsWith("result"))
						result=r.substring( r.indexOf("result={")+"result={".length(),r.lastIndexOf("}") );

					if (r.startsWith("memo"))
						memo=r.substring( r.indexOf("memo={")+"memo={".length(),r.lastIndexOf("}") );
				}

				// Only 9000 counts as success. In either case memo is passed on as the message.
				if (resultStatus.equals("9000"))
				{
					PayResult(true, memo, "Alipay");
				}
				else
				{
					// every status other than 9000 is reported as a failure
					PayResult(false, memo, "Alipay");
				}
			}
			break;
			}
		}
	};

	/**
	 * Builds {"result":"success"|"error", "msg":..., "payType":...}, calls
	 * WxActivity.TransactionFinish, then sends the JSON to the object and method stored by
	 * SDKInit. It is reached from the Alipay handler and can also be called directly.
	 */
	public static void PayResult(boolean success, String msg, String payType){
		String jsonResult = "{\"result\":\"" + (success ? "success" : "error") + "\", \"msg\":\"" + msg + "\", \"payType\":\"" + payType + "\"}";
		Log.d("Pay", "IxvatraAuthPaySdk Pay Result: " + jsonResult);
		WxActivity.TransactionFinish();
		UnityPlayer.UnitySendMessage(gameObject, payCallback, jsonResult);
	}

	/**
	 * openId is written to the token field, and platform is written as a bare number taken from
	 * the constants above. The call order matches PayResult: log, then TransactionFinish, then
	 * send to Unity.
	 */
	public static void AuthResult(boolean success, String platformId, String openId, String msg, int platform){
		String jsonResult = "{\"result\":\"" + (success ? "success" : "error") + "\", \"id\":\"" + platformId + "\", \"token\":\"" + openId + "\", \"platform\":" + platform + ", \"msg\":\"" + msg + "\"}";
		Log.d("Auth", "IxvatraAuthPaySdk Auth Result: " + jsonResult);
		WxActivity.TransactionFinish();
		UnityPlayer.UnitySendMessage(gameObject, authCallback, jsonResult);
	}

	/**
	 * The sign is URL-encoded as UTF-8 and appended with sign_type RSA, giving
	 * content&sign="…"&sign_type="RSA". If encoding throws, an empty sign is sent. PayTask.pay is
	 * called on a new thread, and its raw result string is posted to m_Handler as message 0.
	 */
	public static void AliPay(Activity activity, String payContentStr, String signValue) {
		String encodeSignValue = "";
		try {
			encodeSignValue = URLEncoder.encode(signValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final String payInfo = payContentStr + "&sign=\""+ encodeSignValue + "\"&" + "sign_type=\"RSA\"";
		Log.d("Pay", "AliPayTask: payInfo = " + payInfo);
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(activity);
				String result = alipay.pay(payInfo, true);
				Log.d("Pay", "AliPayTask: result = " + result);
				Message msg = new Message();
				msg.what = 0;
				msg.obj = result;
				m_Handler.sendMessage(msg);
			}
		};

		Thread AliPayThread = new Thread(payRunnable);
		AliPayThread.start();
	}

	/**
	 * Creates its own API instance for wxAppId instead of reusing m_WXapi. A failed registration
	 * or a failed sendReq is reported at once through AuthResult with platform WECHAT. A
	 * successful send produces no callback in this method.
	 */
	public static void WxLogin(Activity activity, String wxAppId) {
		IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, wxAppId);
		if(!wxApi.registerApp(wxAppId))
		{
			AuthResult(false, "", "", "wx init failed", WECHAT);
			return;
		}
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_login";
		if (!wxApi.sendReq(req)) {
			AuthResult(false, "", "", "wx send failed", WECHAT);
		}
	}

	/**
	 * The order fields travel to WxActivity as extras.
	 */
	public static void WxPay(Activity activity,
                             String appId, String partnerId, String prepayId,
                             String nonceStr, String timeStamp, String packageValue,
                             String sign)
	{
		// The action extra WXPAY marks the request as a payment. The other extras carry the order
		// fields under the same names as the parameters.
		Intent intent = new Intent();
		intent.setClass(activity, WxActivity.class);
		Log.d(Tag, WxActivity.class.getName());
		intent.putExtra("appId", appId);
		intent.putExtra("partnerId", partnerId);
		intent.putExtra("prepayId", prepayId);
		intent.putExtra("nonceStr", nonceStr);
		intent.putExtra("timeStamp", timeStamp);
		intent.putExtra("packageValue", packageValue);
		intent.putExtra("sign", sign);
		intent.putExtra("action", WxActionType.WXPAY);
		activity.startActivity(intent);
	}

	public static void OpenUrl(Activity activity, String url) {
		Uri uri = Uri.parse(url);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(it);
	}

	/**
	 * Each Msg and Timeline pair differs only in action and scene: Msg variants use SENDTOWX with
	 * WXSceneSession, and Timeline variants use SENDTOTIMELINE with WXSceneTimeline.
	 */
	public static void WxTextShareMsg(Activity activity, String text, String description) {
		WxTextShare(activity, text, description, WxActionType.SENDTOWX, SendMessageToWX.Req.WXSceneSession);
	}

	public static void WxTextShareTimeline(Activity activity, String text, String description) {
		WxTextShare(activity, text, description, WxActionType.SENDTOTIMELINE, SendMessageToWX.Req.WXSceneTimeline);
	}

	/**
	 * type marks the content kind, while action and scene come from the public wrapper that called
	 * it.
	 */
	private static void WxTextShare(Activity activity, String text, String description, int action, int scene) {
		Intent intent = new Intent();
		intent.setClass(activity, WxActivity.class);
		intent.putExtra("action", action);
		intent.putExtra("scene", scene);
		intent.putExtra("type", WxActionType.SHARETXT);
		intent.putExtra("text", text);
		intent.putExtra("description", description);
		activity.startActivity(intent);
	}

	public static void WxImageShareMsg(Activity activity, String bitmap, String description, String thumbData) {
		WxImageShare(activity, bitmap, description, thumbData, WxActionType.SENDTOWX, SendMessageToWX.Req.WXSceneSession);
	}

	public static void WxImageShareTimeline(Activity activity, String bitmap, String description, String thumbData) {
		WxImageShare(activity, bitmap, description, thumbData, WxActionType.SENDTOTIMELINE, SendMessageToWX.Req.WXSceneTimeline);
	}

	private static void WxImageShare(Activity activity, String bitmap, String description, String thumbData, int action, int scene) {
		Intent intent = new Intent();
		intent.setClass(activity, WxActivity.class);
		intent.putExtra("action", action);
		intent.putExtra("scene", scene);
		intent.putExtra("type", WxActionType.SHAREIMAGE);
		// The image and thumbnail arrive from Unity as Base64 strings and are decoded here, so the
		// extras carry raw bytes. Base64.decode throws IllegalArgumentException on malformed input
		// before any activity is started.
		byte[] bmpByteArray = Base64.decode(bitmap, Base64.DEFAULT);
		intent.putExtra("bitmap", bmpByteArray);
		intent.putExtra("description", description);
		byte[] thumbDataByteArray = Base64.decode(thumbData, Base64.DEFAULT);
		intent.putExtra("thumbData", thumbDataByteArray);
		activity.startActivity(intent);
	}

	public static void WxVideoShareMsg(Activity activity, String videoUrl, String title, String description, String thumbData) {
		WxVideoShare(activity, videoUrl, title, description, thumbData, WxActionType.SENDTOWX, SendMessageToWX.Req.WXSceneSession);
	}

	public static void WxVideoShareTimeline(Activity activity, String videoUrl, String title, String description, String thumbData) {
		WxVideoShare(activity, videoUrl, title, description, thumbData, WxActionType.SENDTOTIMELINE, SendMessageToWX.Req.WXSceneTimeline);
	}

	private static void WxVideoShare(Activity activity, String videoUrl, String title, String description, String thumbData, int action, int scene) {
		Intent intent = new Intent();
		intent.setClass(activity, WxActivity.class);
		intent.putExtra("action", action);
		intent.putExtra("scene", scene);
		intent.putExtra("type", WxActionType.SHAREVIDEO);
		intent.putExtra("videoUrl", videoUrl);
		intent.putExtra("title", title);
		intent.putExtra("description", description);
		// The thumbnail is decoded from Base64 the same way as in WxImageShare. videoUrl and title
		// are passed through as strings.
		byte[] thumbDataByteArray = Base64.decode(thumbData, Base64.DEFAULT);
		intent.putExtra("thumbData", thumbDataByteArray);
		activity.startActivity(intent);
	}

	public static void WxWebShareMsg(Activity activity, String webpageUrl, String title, String description, String thumbData) {
		WxWebShare(activity, webpageUrl, title, description, thumbData, WxActionType.SENDTOWX, SendMessageToWX.Req.WXSceneSession);
	}

	public static void WxWebShareTimeline(Activity activity, String webpageUrl, String title, String description, String thumbData) {
		WxWebShare(activity, webpageUrl, title, description, thumbData, WxActionType.SENDTOTIMELINE, SendMessageToWX.Req.WXSceneTimeline);
	}

	private static void WxWebShare(Activity activity, String webpageUrl, String title, String description, String thumbData, int action, int scene) {
		Intent intent = new Intent();
		intent.setClass(activity, WxActivity.class);
		intent.putExtra("action", action);
		intent.putExtra("scene", scene);
		intent.putExtra("type", WxActionType.SHAREWEB);
		intent.putExtra("webpageUrl", webpageUrl);
		intent.putExtra("title", title);
		intent.putExtra("description", description);
		// As with the other share kinds, only the thumbnail is decoded; the URL, title and
		// description travel as strings.
		byte[] thumbDataByteArray = Base64.decode(thumbData, Base64.DEFAULT);
		intent.putExtra("thumbData", thumbDataByteArray);
		activity.startActivity(intent);
	}

	/**
	 * Returns a JSON array of the three checked permissions that are not yet granted. For example,
	 * it returns ["android.permission.READ_PHONE_STATE"] when only that one is missing, and []
	 * when all are granted or when anything throws.
	 */
	public static String CheckPermission(Activity activity){
		try{
			LinkedList<String> needRequirePermissions = new LinkedList<String>();
			StringBuilder sb = new StringBuilder();
			CheckSingle(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, needRequirePermissions);
			CheckSingle(activity, Manifest.permission.READ_EXTERNAL_STORAGE, needRequirePermissions);
			CheckSingle(activity, Manifest.permission.READ_PHONE_STATE, needRequirePermissions);

			sb.append('[');
			if (needRequirePermissions.size() > 0){
				for (int i = 0; i < needRequirePermissions.size(); ++i){
					if (i != 0)
						sb.append(',');
					sb.append('\"').append(needRequirePermissions.get(i)).append('\"');
				}
			}
			sb.append(']');
			return sb.toString();
		}
		catch (Exception e){
			Log.e(Tag, e.getMessage());
			return "[]";
		}
	}

	/**
	 * From API 23 on, the result comes back through the activity's onRequestPermissionsResult with
	 * request code REQUIRE_PERMISSIONS. Below that, Unity gets state 2 (API_NOT_SUPPORT) at once
	 * on the same Init.onPermissionNotify channel.
	 */
	public static void RequirePermissions(Activity activity, String []permission){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			activity.requestPermissions(permission, PermissionCode.REQUIRE_PERMISSIONS);
		}
		else{
			Log.e(Tag, "api not support");
			String json = String.format("{ \"state\" : %x , \"msg\" : [\"%s \"] }", PermissionCode.API_NOT_SUPPORT, "not support");
			UnityPlayer.UnitySendMessage("Init","onPermissionNotify", json);
		}
	}

	/**
	 * An exception from a single check is logged and swallowed, so that permission is left off the
	 * list as if it were granted.
	 */
	private static void CheckSingle(Activity activity, String permission, LinkedList<String> needRequirePermissionList){
		try{
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
				needRequirePermissionList.add(permission);
		}
		catch (Exception e){
			Log.e(Tag, e.getMessage());
		}
	}

	/**
	 * The cookie and user-info calls go straight to the Xigncode singleton, which MainActivity
	 * initializes in onCreate.
	 */
	public static String GetCookieV2BySeed(String seed){
		return XigncodeClient.getInstance().getCookie2(seed);
	}

	public static String GetCookieV3BySeed(String seed){
		return XigncodeClient.getInstance().getCookie3(seed);
	}

	public static void SetXigncodeUserInfo(String info){
		XigncodeClient.getInstance().setUserInfo(info);
	}


}
