/*
 * Opens an installed app by its package name through the launcher intent the package manager
 * gives for it. An app that is not installed, or a missing context or name, gives false.
 */
package com.dorrezo.space.code

import android.content.Context
import android.content.Intent

object AppLauncher {
    @JvmStatic
    fun openApp(context: Context?, packageName: String?): Boolean {
        if (context == null || packageName.isNullOrEmpty()) return false
        val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return IntentHelper.startActivitySafely(intent)
    }
}
