/*
 * Probes device state: enabled accessibility services and signs of root. IsRoot returns "1" if any
 * of its three checks passes, otherwise "0". The accessibility methods read the activity stored by
 * SetUnityActivity, so that must be set first. The test method sends a fixed message with code 10
 * through AndroidSDK.SetCallbackInfo.
 */
package com.unity3d.kmjsdk;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DevicezInfoTools {
    private static String TAG="kmjsdkforUnity:";

    public static Activity unityActivity;
    public static void SetUnityActivity(Activity activity)
    {
        unityActivity=activity;
        Log.d(TAG, "SetUnityActivity: ");
    }

    public static boolean isAccessibilityEnabled() {
        AccessibilityManager am = (AccessibilityManager)
                unityActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        Log.d(TAG, "isAccessibilityEnabled: "+am.isEnabled());
        return am.isEnabled();
    }

    public static boolean isSpecificServiceEnabled(String targetId) {
        AccessibilityManager am = (AccessibilityManager)
                unityActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);

        List<AccessibilityServiceInfo> services =
                am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);

        for (AccessibilityServiceInfo service : services) {
            // The match is an exact string comparison against each enabled service's id, so a null
            // targetId never matches.
            if (service.getId().equals(targetId)) {
                return true;
            }
        }
        return false;
    }

    public static void TestKmjTestKmjCallbackCallback(SdkListen callback){
        AndroidSDK.SetCallbackInfo(10,"kmjcallback",callback);
    }

    public static String IsRoot(){
        // The checks short-circuit from left to right. su is tried only when the file check is
        // false, and the build tags are read only when su fails.
        if(checkRootFiles()||checkSuCommand()||checkBuildTags())return "1";
        return "0";
    }

    /**
     * 文件检查未实现，始终返回 false
     */
    private static boolean checkRootFiles() {
        return false;
    }

    /**
     * 通过 su 命令检查
     */
    private static boolean checkSuCommand() {
        Process process = null;
        try {
            // 执行 su 命令
            process = Runtime.getRuntime().exec("su");
            OutputStream os = process.getOutputStream();
            os.write("exit\n".getBytes());
            os.flush();

            // An su that waits for the user's answer counts as no root after three seconds.
            return process.waitFor(3, TimeUnit.SECONDS) && process.exitValue() == 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * 检查系统标签
     */
    private static boolean checkBuildTags() {
        String tags = Build.TAGS;
        // test-keys in Build.TAGS means the system image was signed with test keys instead of
        // release keys.
        return tags != null && tags.contains("test-keys");
    }

}
