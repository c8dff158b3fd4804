/*
 * WebChromeClient that answers a page's file input by opening an image picker from the activity
 * held in activityRef. activityRef must be set before a page asks for a file. The ValueCallback is
 * only stored in filePathCallback and is not answered here.
 */
package com.dorrezo.space.code

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.dorrezo.space.log.DevLog
import java.lang.ref.WeakReference

/**
 * 文件选择客户端
 */
open class FileChooserClient : WebChromeClient() {
    var activityRef: WeakReference<Activity>? = null
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    companion object {
        const val TAG = "q0"
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        // Stored before the activity check, so it is kept even when no activity is set.
        this.filePathCallback = filePathCallback
        if (activityRef == null) {
            DevLog.logE("$TAG openImageChooserActivity failed: No Activity")
            // Returning true, here and below, tells the WebView the request is handled and that it
            // should wait for filePathCallback to be called.
            return true
        }
        val activity: Activity = activityRef!!.get()!!
        val pickIntent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        val chooserIntent = Intent.createChooser(pickIntent, null)
        activity.startActivityForResult(chooserIntent, 10000002)
        return true
    }
}
