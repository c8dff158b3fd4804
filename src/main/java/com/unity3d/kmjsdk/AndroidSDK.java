/*
 * Static bridge called from a Unity activity. SetUnityActivity stores the activity and package
 * name that the other methods read, so it must run first, or those methods fail with a
 * NullPointerException. Calls are routed to helper classes for Google sign-in, sharing, vibration,
 * toasts and Dorrezo placements. Device checks are gathered into a JSON string. Results go back to
 * the caller through SdkListen, always on the main thread.
 */
package com.unity3d.kmjsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.kmjsdk.DeviceInfo.AccessibilityChecker;
import com.unity3d.kmjsdk.DeviceInfo.AdbChecker;
import com.unity3d.kmjsdk.DeviceInfo.DeveloperModeChecker;
import com.unity3d.kmjsdk.DeviceInfo.SystemVersionUtils;
import com.unity3d.kmjsdk.DeviceInfo.VpnChecker;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidSDK {

    private static String TAG="com.unity3d.kmjsdk:";
    private static Activity mUnityActivity;
    private static String packName;
    public static void SetUnityActivity(Activity mUnityActivity,String packName) {
        AndroidSDK.mUnityActivity = mUnityActivity;
        AndroidSDK.packName=packName;
        SharePlugin.setActivity(mUnityActivity);
    }

    /**
     * Posts the call to the main looper after 1 ms, so the callback runs later on the main thread,
     * never inside the caller's stack. A null callback is dropped.
     */
    public static void SetCallbackInfo(int code,String msg,SdkListen callback){
        final Handler handler= new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(callback!=null)
                    callback.Call(code,msg);
            }
        },1);
    }

    /**
     * Created on the first GoogleLogin and kept afterwards. A different webClientId or callback
     * passed on a later call is ignored.
     */
    public static SDKGoogle mGoogle;

    public static void GoogleLogin(String webClientId,SdkListen callback){
        if(mGoogle==null)mGoogle=new SDKGoogle(mUnityActivity,webClientId,callback);
        mGoogle.googlelogin();
    }

    /**
     * Must be forwarded from the activity's own onActivityResult. SDKGoogle acts only on request
     * code 1001.
     */
    public static void onActivityResult(int requestCode,Intent data){
        Log.d(TAG, "onActivityResult: "+requestCode);
        if(mGoogle!=null)mGoogle.onActivityResult(requestCode,data);
    }

    /**
     * Produces, for example, {"root":"0","vpn":"1","assist":"0","dev":false,"os_version":"34"}.
     * root, vpn, assist and os_version are strings, while dev is a boolean. Returns "" if building
     * the JSON fails.
     */
    public static String Deviceinfo(){

        String isRoot = DevicezInfoTools.IsRoot();
        boolean isVpn = VpnChecker.isVpnActive(mUnityActivity.getApplicationContext());
        boolean isAssist = AccessibilityChecker.isAccessibilityServiceEnabled(mUnityActivity.getApplicationContext(),packName);
        boolean isDev = DeveloperModeChecker.isDeveloperModeEnabled(mUnityActivity.getApplicationContext());
        boolean isAdb = AdbChecker.isAdbEnabled(mUnityActivity.getApplicationContext());
        int osVersion = SystemVersionUtils.getSdkVersion();

        JSONObject object=new JSONObject();
        String Rsp="";
        try {
            object.put("root",DevicezInfoTools.IsRoot());
            object.put("vpn",isVpn?"1":"0");
            object.put("assist",isAssist?"1":"0");
            object.put("dev",isDev);
            object.put("os_version",osVersion+"");
            Rsp=object.toString();
        } catch (JSONException e) {
        }
        return Rsp;
    }

    public static void Vibrate(){

    }


    public static void AdvancedVibration() {
        Vibrator vibrator = (Vibrator) mUnityActivity.getApplicationContext()
                .getSystemService(Context.VIBRATOR_SERVICE);

        if (vibrator != null) {
            // Each index pairs a duration with an amplitude: 0 ms at 0, then 100 ms at full
            // strength 255, a 200 ms pause, then 100 ms at 128. A repeat index of -1 plays the
            // pattern once.
            long[] pattern = {0, 100, 200, 100};
            int[] amplitudes = {0, 255, 0, 128};

            VibrationEffect effect;
            effect = VibrationEffect.createWaveform(pattern, amplitudes, -1);
            vibrator.vibrate(effect);
        }
    }


    public static void safeVibrate(long milliseconds) {
        try {
            Vibrator vibrator = (Vibrator) mUnityActivity.getApplicationContext()
                    .getSystemService(Context.VIBRATOR_SERVICE);

            // Devices without vibration hardware are skipped. A SecurityException from a missing
            // VIBRATE permission is logged and not rethrown.
            if (vibrator != null && vibrator.hasVibrator()) {
                VibrationEffect effect = VibrationEffect.createOneShot(
                        milliseconds,
                        VibrationEffect.DEFAULT_AMPLITUDE
                );
                vibrator.vibrate(effect);
            }
        } catch (SecurityException e) {
            Log.e("Vibration", "权限被拒绝: " + e.getMessage());
        }
    }

    public static void ShareText(String txt){
        SharePlugin.SimpleShare(txt);
    }

    public static void InitOkSpin(String APPKEY,boolean debug,String id){
        SDKOkSpin.Init(APPKEY,debug,id);
    }

    public static boolean OkSpinIsReady(){
        return SDKOkSpin.GSpaceIsReady();
    }

    public static void ShowOkSpin(){
        SDKOkSpin.OpenGspace();
    }

    public static boolean OkSpinInterIsReady(){
        return SDKOkSpin.InterialsIsReady();
    }

    public static void ShowOkSpinInterial(){
        SDKOkSpin.ShowInterial();
    }

    /**
     * true selects LENGTH_SHORT and false selects LENGTH_LONG.
     */
    public static void Toast(String txt,boolean isShort){
        if(isShort)
        Toast.makeText(mUnityActivity.getApplicationContext(),txt,Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(mUnityActivity.getApplicationContext(), txt, Toast.LENGTH_LONG).show();

    }
}
