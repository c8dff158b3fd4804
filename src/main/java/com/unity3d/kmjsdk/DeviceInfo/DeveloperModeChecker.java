/*
 * Tells whether the developer options are switched on in the system settings.
 */
package com.unity3d.kmjsdk.DeviceInfo;

import android.content.Context;
import android.provider.Settings;

public class DeveloperModeChecker {

    public static boolean isDeveloperModeEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }
}
