/*
 * The WebView every web controller owns: a plain platform WebView with JavaScript turned on, so
 * ad pages can run their scripts and reach the "sdk" bridge.
 */
package com.dorrezo.space.web

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView

@SuppressLint("SetJavaScriptEnabled")
class BaseWebView(context: Context) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
    }
}
