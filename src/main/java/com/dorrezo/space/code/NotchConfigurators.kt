/*
 * The notch adapters VendorAdapterProvider picks, each letting an activity's window draw into the
 * display cutout in its own way: the platform cutout mode from Android P, the deprecated
 * full-screen system UI flags for OPPO, nothing for vivo, and MIUI's window extra flags (set through
 * reflection, ignored where the method is missing) for Xiaomi.
 */
package com.dorrezo.space.code

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager

class PieActivityConfigurator : NotchFlagSetter {
    override fun applyNotchFlag(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val window = activity.window
            val params = window.attributes
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = params
        }
    }
}

class DeprecatedActivityConfigurator : NotchFlagSetter {
    @Suppress("DEPRECATION")
    override fun applyNotchFlag(activity: Activity) {
        activity.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN
    }
}

class EmptyActivityConfigurator : NotchFlagSetter {
    override fun applyNotchFlag(activity: Activity) {
    }
}

class ExtraFlagsActivityConfigurator : NotchFlagSetter {
    override fun applyNotchFlag(activity: Activity) {
        try {
            // 0x100 notch on, 0x200 portrait, 0x400 landscape
            Window::class.java.getMethod("addExtraFlags", Int::class.javaPrimitiveType)
                .invoke(activity.window, 0x100 or 0x200 or 0x400)
        } catch (ignore: Throwable) {
        }
    }
}
