/*
 * Calls onVisible once the banner's view is visible enough after a layout change. If it is not,
 * this listener removes itself and hands over to a BannerScrollListener, which is registered on
 * the same view's tree observer and stored in banner.listeners.scrollListener.
 */
package com.dorrezo.space.code

import android.graphics.Rect
import android.view.View
import com.dorrezo.space.log.DevLog

class BannerLayoutListener(
    val banner: BannerAd,
    val onVisible: () -> Unit,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        runCatching {
            val rect = Rect()
            // Visible when at least 20% of the view's area is on screen
            val visibleEnough = v.getGlobalVisibleRect(rect) &&
                    rect.width() * rect.height() >= v.width * v.height * 0.2
            // Example: a 300x50 view has area 15000, so its on-screen rect must cover at least
            // 3000 pixels; if getGlobalVisibleRect returns false, the view counts as not visible.
            if (visibleEnough) {
                banner.listeners.webView.removeOnLayoutChangeListener(this@BannerLayoutListener)
                DevLog.logD("onLayoutChange banner: ${banner.placementId}, size: ${banner.adSize}, visible, remove listener")
                onVisible.invoke()
            } else {
                DevLog.logD("onLayoutChange banner: ${banner.placementId}, size: ${banner.adSize}, invisible, remove LayoutChangeListener, add ScrollChangedListener")
                banner.listeners.webView.removeOnLayoutChangeListener(this@BannerLayoutListener)
                // No scroll fallback is set up when banner.webView is null, so onVisible is then
                // not called from here.
                banner.webView?.let {
                    BannerScrollListener(it, banner, onVisible).apply {
                        banner.listeners.webView.viewTreeObserver.addOnScrollChangedListener(this)
                        banner.listeners.scrollListener = this
                    }
                }
            }
        }
    }

}
