/*
 * Opens the system package installer for an APK file on disk through a headless Fragment singleton
 * attached to the Unity activity. One of the two static getters must run before installApp.
 * GetInstanceByAndroid takes an explicit activity and context; GetInstance uses
 * UnityPlayer.currentActivity and its base context. Whichever runs first creates the instance,
 * adds it under the tag "InstallApk" and fixes its context. Later calls to either getter return
 * that same object and ignore their arguments.
 */
package com.ixvatra.utility;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class InstallApk extends Fragment {

    private static final String TAG = "InstallApk";
    private static InstallApk Instance;
    private Activity unityActivity;
    private Context unityContext;

    public static InstallApk GetInstanceByAndroid(Activity activity, Context context){
        if(Instance == null){
            Instance = new InstallApk();
            Instance.unityActivity = activity;
            Instance.unityContext = context;
            activity.getFragmentManager().beginTransaction()
                    .add(Instance,TAG)
                    .commit();
        }

        return Instance;
    }

    public static InstallApk GetInstance(){
        if(Instance == null) {
            Instance = new InstallApk();
            Instance.unityActivity = UnityPlayer.currentActivity;
            Instance.unityContext = Instance.unityActivity.getBaseContext();
            UnityPlayer.currentActivity.getFragmentManager().beginTransaction()
                    .add(Instance,TAG)
                    .commit();
        }

        return Instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the fragment keeps this object, and so its stored activity and context, across
        // configuration changes of the host activity.
        setRetainInstance(true);
    }

    public void installApp(String path){

        Log.v("sdk","installApp: path = " + path);
        File pFile = new File(path);
        // A missing file returns silently and starts nothing.
        if(!pFile.exists()) return;
        Intent intent  = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri _uri;
        if (Build.VERSION.SDK_INT >= 24){
            Log.v("sdk","installApp: getPackageName = " + unityContext.getPackageName() + ", pFile = " +  pFile.getPath());
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            _uri = FileProvider.getUriForFile(unityContext, unityContext.getPackageName() +  ".fileProvider", pFile);
        }else{
            _uri = Uri.fromFile(pFile);
            Log.v("sdk","fromFile: pFile = " +  pFile.getPath() +", _uri = " + _uri.getPath());
            // NEW_TASK is set in both branches because the start goes through a Context rather
            // than an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The APK MIME type is what routes this view intent to the package installer.
        intent.setDataAndType(_uri,"application/vnd.android.package-archive");
        unityContext.startActivity(intent);
    }
}
