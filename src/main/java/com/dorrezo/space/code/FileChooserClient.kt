/*
 * WebChromeClient that answers a page's file input by opening an image picker from the activity
 * held in activityRef. activityRef must be set before a page asks for a file. The ValueCallback is
 * stored in filePathCallback for the picker's result; without a live activity it is answered with
 * null here.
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
        this.filePathCallback = filePathCallback
        val activity: Activity? = activityRef?.get()
        if (activity == null) {
            DevLog.logE("$TAG openImageChooserActivity failed: No Activity")
            // Returning true, here and below, tells the WebView the request is handled and that it
            // should wait for filePathCallback to be called, so it is answered with no file now.
            filePathCallback?.onReceiveValue(null)
            this.filePathCallback = null
            return true
        }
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
