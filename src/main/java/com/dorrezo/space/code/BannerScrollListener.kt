/*
 * Rechecks a banner's webView with VisibilityChecker on every scroll change, after a layout check
 * found the banner not visible enough.
 */
package com.dorrezo.space.code

import android.view.ViewTreeObserver
import com.dorrezo.space.log.DevLog
import com.dorrezo.space.web.BaseWebView

class BannerScrollListener(
    val webView: BaseWebView,
    val banner: BannerAd,
    val onVisible: () -> Unit,
) : ViewTreeObserver.OnScrollChangedListener {

    override fun onScrollChanged() {
        runCatching {
            if (VisibilityChecker.isVisible(webView)) {
                DevLog.logD("OnScrollChangedListener banner:${banner.placementId}, size: ${banner.adSize}, visible, remove listener")
                // Unregistering before onVisible keeps later scrolls from firing it again; while
                // the banner is not visible, the listener stays registered.
                banner.listeners.webView.viewTreeObserver.removeOnScrollChangedListener(this@BannerScrollListener)
                onVisible.invoke()
            } else {
                DevLog.logD("OnScrollChangedListener banner: ${banner.placementId}, size: ${banner.adSize}, invisible")
            }
        }
    }

}
