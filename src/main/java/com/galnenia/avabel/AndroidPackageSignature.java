package com.galnenia.avabel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AndroidPackageSignature {
	public static String getSignatureHash() {
		// Needs UnityPlayer.currentActivity to be set.
		return getSignatureHash(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getPackageName());
	}

	public static String getSignatureHash(Context context, String packageName)
	{
		if(packageName == null) return null;
		Signature signature = getSignature(context, packageName);
		if(signature == null) return null;

		// Gives a SHA-256 of the signing certificate as 64 uppercase hex characters. Returns null
		// if the package is missing or does not have exactly one signer.
		return toHex(toSha256(signature.toByteArray()));
	}

	public static Signature getSignature(Context context, String packageName)
	{
		if(packageName == null) return null;
		PackageManager pm = context.getPackageManager();
		try
		{
			PackageInfo packageInfo = pm.getPackageInfo(
				packageName, PackageManager.GET_SIGNATURES);
			// Packages with zero or several signers give null rather than an arbitrary pick.
			if(packageInfo.signatures.length != 1) return null;
			return packageInfo.signatures[0];
		}
		catch (NameNotFoundException e)
		{
			Log.d("SIGNATURE", "getSignature() ERROR:" + e.getMessage());
			return null;
		}
	}
	private static byte[] toSha256( byte[] binary )
	{
		byte[] sha256digest = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(binary);
			sha256digest = md.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.d("SIGNATURE", "toSha256() ERROR:" + e.getMessage());
		}
		return sha256digest;
	}
	private static String toHex( byte[] binary )
	{
		if(binary == null) return null;
		StringBuilder sb = new StringBuilder();
		for(byte b : binary){
			// A negative byte prints unsigned: -1 gives "FF" and 10 gives "0A", always two
			// characters.
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
	
	//Log
	public static void Log(String tag,String str)
	{
		Log.d(tag, str);
	}

	public static boolean isSUPack(){
		try{
			// True only when this package is installed. Any other outcome is false.
			UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(
				"com.noshufou.android.su", 0);
			return true;
		}catch(PackageManager.NameNotFoundException e){
			return false;
		}
	}

	public static boolean isTestOS() {
		String tags = Build.TAGS;
		// "test-keys" in Build.TAGS means the system image was signed with test keys.
		if(tags != null && tags.contains("test-keys")) {
			return true;
		}
		return false;
	}

	//終了
	public static void exit()
	{
		UnityPlayer.currentActivity.finish();
	}
}
