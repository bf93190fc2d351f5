package com.galnenia.avabel;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * State is kept in the static permissionList. RequestPermission and RequestRequiredPermission read
 * it, so a CheckRequiredPermission call on M or later must come first.
 */
public class AndroidCheckPermission {

	public static final int REQUEST_AVABEL_PERMISSION = 2001;
	private static List<String> permissionList;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static String[] GetPermissionList(Activity activity) {
		PackageManager packageManager = activity.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (NameNotFoundException e) {
			return null;
		}
		return packageInfo.requestedPermissions;
	}

	@SuppressLint("InlinedApi")
	public static boolean CheckRequiredPermission(Activity activity) {
		// Below M, permissions are granted at install, so there is nothing to request.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
			return false;
		}
		String[] permList = GetPermissionList(activity);
		ArrayList<String> requiredPerm = new ArrayList<String>();
		PackageManager packageManager = activity.getPackageManager();
		for(String perm:permList) {
			try {
				PermissionInfo permInfo = packageManager.getPermissionInfo(perm, 0);
				// 必須パーミッションのフィルター approveされているものはnormal扱い
				if((permInfo.protectionLevel&PermissionInfo.PROTECTION_DANGEROUS)>0) {
					requiredPerm.add(perm);
				}
			} catch (NameNotFoundException e) {
				// A permission this device does not define is skipped, and the rest are still checked.
			}
		}
		return CheckPermission(activity, requiredPerm);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private static boolean CheckPermission(Activity activity, List<String> requestList) {
		// Rebuilt on every check, so it holds only the permissions still denied at that moment.
		permissionList = new ArrayList<String>();
		Context context = activity.getApplicationContext();
		// 権限が許可されているかチェック
		for(String perm:requestList) {
			if(ContextCompat.checkSelfPermission(context,perm)!= PackageManager.PERMISSION_GRANTED) {
				// 許可を得ていない場合リストに追加
				permissionList.add(perm);
			}
		}
		// すべて許可されていればfalse
		return permissionList != null && !permissionList.isEmpty();
	}

	public static void RequestPermission(Activity activity) {
		// The result comes back to onRequestPermissionsResult with REQUEST_AVABEL_PERMISSION.
		ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[permissionList.size()]), REQUEST_AVABEL_PERMISSION);
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static void RequestRequiredPermission(Activity activity) {
		Context context = activity.getApplicationContext();
		int displayDialog = 0;
		// Walks backwards so remove(i) never shifts an index that has yet to be visited.
		for(int i=permissionList.size()-1; i>=0; --i) {
			if(ContextCompat.checkSelfPermission(context,permissionList.get(i))== PackageManager.PERMISSION_GRANTED) {
				permissionList.remove(i);
			} else {
				// 端末の設定からの取得の場合はダイアログは出さないので。リストに表示が必要なもののみカウント
				if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionList.get(i))) {
					displayDialog++;
				}
			}
		}
		if(displayDialog>0) {
			// 権限の確認ポップアップが出ない場合は端末の設定を開く
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri packageUri = Uri.parse("package:"+activity.getPackageName());
			intent.setData(packageUri);
			// Returning from settings sends OnCloseSettings to Unity.
			activity.startActivityForResult(intent, ExtendedUnityPlayerActivity.REQUEST_APP_SETTING_CODE);
		} else {
			RequestPermission(activity);
		}
	}
}
