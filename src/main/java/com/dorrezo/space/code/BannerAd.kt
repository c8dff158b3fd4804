/*
 * The web controller of one banner placement: its page is the placement's tml template. It keeps
 * the layout and scroll listeners watching its web view in one WebViewListeners holder, and
 * viewReported tells whether the current show has already been reported.
 */
package com.dorrezo.space.code

import android.content.Context

class BannerAd(context: Context, pid: String) : BaseWebController(context, pid) {
    var viewReported = false

    val listeners = WebViewListeners(webView)

    override val baseUrl: String
        get() = getPlacement()?.tml ?: ""

    override fun saveBuiltUrl(url: String?) {
        // Like PlayableWebView, the built url replaces the placement's template, so the next
        // build finds its did already there.
        getPlacement()?.setTml(url)
    }
}
