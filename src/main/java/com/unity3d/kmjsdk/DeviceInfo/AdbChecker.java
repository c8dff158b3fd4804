/*
 * Tells whether USB debugging (adb) is switched on in the system settings.
 */
package com.unity3d.kmjsdk.DeviceInfo;

import android.content.Context;
import android.provider.Settings;

public class AdbChecker {

    public static boolean isAdbEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
    }
}
