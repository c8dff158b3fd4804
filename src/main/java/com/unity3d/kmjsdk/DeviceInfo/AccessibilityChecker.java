/*
 * Tells whether an accessibility service of the given package is switched on, read from the
 * system's list of enabled accessibility services.
 */
package com.unity3d.kmjsdk.DeviceInfo;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public class AccessibilityChecker {

    public static boolean isAccessibilityServiceEnabled(Context context, String packageName) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(enabled) || TextUtils.isEmpty(packageName)) {
            return false;
        }
        // The setting is a colon-separated list of flattened component names.
        for (String service : enabled.split(":")) {
            ComponentName component = ComponentName.unflattenFromString(service);
            if (component != null && packageName.equals(component.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
