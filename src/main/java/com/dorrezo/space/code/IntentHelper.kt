/*
 * Starts the activities the SDK opens for itself and for ad pages: the app's settings screen, the
 * web activity on a URL, the browser, Google Play and any app that answers a page's link. Every
 * start goes from the application context as a new task, and a start that fails is logged and
 * reported as false rather than thrown.
 */
package com.dorrezo.space.code

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.dorrezo.space.component.GWebActivity
import com.dorrezo.space.log.DevLog
import com.dorrezo.space.utils.ContextUtils

object IntentHelper {

    @JvmStatic
    fun openAppSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivitySafely(intent)
    }

    /**
     * Opens url in GWebActivity on a new web view of its own ("sec" with "newWv"), for the
     * placement pid; type and extra go with it as extras.
     */
    @JvmStatic
    fun startWebActivity(type: Int, pid: String?, url: String?, extra: String?) {
        val intent = Intent(ContextUtils.getApplication(), GWebActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("PlacementId", pid)
        intent.putExtra("Url", url)
        intent.putExtra("sec", true)
        intent.putExtra("newWv", true)
        intent.putExtra("type", type)
        intent.putExtra("extra", extra)
        startActivitySafely(intent)
    }

    @JvmStatic
    fun startActivitySafely(intent: Intent): Boolean {
        return try {
            ContextUtils.getApplication().startActivity(intent)
            true
        } catch (t: Throwable) {
            DevLog.logW("startActivitySafely failed: $intent", t)
            false
        }
    }

    @JvmStatic
    fun openBrowser(url: String) {
        startActivitySafely(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * A market: link or a play.google.com page opens in the Play Store app. Anything else, or a
     * device without the store, gives false so the caller handles the link itself.
     */
    @JvmStatic
    fun openGooglePlay(uri: Uri): Boolean {
        if (uri.scheme != "market" && uri.host != "play.google.com") return false
        val intent = Intent(Intent.ACTION_VIEW, uri)
            .setPackage("com.android.vending")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return startActivitySafely(intent)
    }

    /**
     * Hands a link the web view cannot load to the app that answers it: an intent: URI is parsed
     * as an intent, any other scheme but http and https is viewed as it is. http and https give
     * false, so the web view loads them.
     */
    @JvmStatic
    fun openIntentUri(uri: Uri, scheme: String): Boolean {
        if (scheme == "http" || scheme == "https") return false
        val intent = if (scheme == "intent") {
            Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
        } else {
            Intent(Intent.ACTION_VIEW, uri)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return startActivitySafely(intent)
    }
}
