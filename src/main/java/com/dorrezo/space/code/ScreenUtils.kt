/*
 * Screen measurements: dp to pixels, the status bar and smart-banner heights, the display metrics,
 * and whether the screen is on.
 */
package com.dorrezo.space.code

import android.content.Context
import android.os.PowerManager
import android.util.DisplayMetrics
import android.util.TypedValue

object ScreenUtils {
    fun isScreenOn(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive

    fun dpToPx(context: Context, dp: Int): Int = dpToPx(context, dp.toFloat())

    fun dpToPx(context: Context, dp: Float): Int =
        Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics(context)))

    fun getDisplayMetrics(context: Context): DisplayMetrics = context.resources.displayMetrics

    /** 32 dp on screens up to 400 dp high, 50 dp up to 720 dp, 90 dp above. */
    fun getSmartBannerHeightInPixels(context: Context): Int {
        val metrics = getDisplayMetrics(context)
        val heightDp = metrics.heightPixels / metrics.density
        return dpToPx(context, if (heightDp <= 400) 32 else if (heightDp <= 720) 50 else 90)
    }

    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
