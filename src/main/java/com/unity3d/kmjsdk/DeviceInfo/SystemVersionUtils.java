/*
 * The Android API level the device runs.
 */
package com.unity3d.kmjsdk.DeviceInfo;

import android.os.Build;

public class SystemVersionUtils {

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
