/*
 * Keeps one web view together with the layout and scroll listener instances created for it; both
 * listeners are null until assigned.
 */
package com.dorrezo.space.code

import android.view.View
import android.view.ViewTreeObserver
import com.dorrezo.space.web.BaseWebView

class WebViewListeners(val webView: BaseWebView) {
    var layoutListener: View.OnLayoutChangeListener? = null
    var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null
}
