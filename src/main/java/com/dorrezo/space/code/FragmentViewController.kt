/*
 * Web presenter for an ad page, used by GWebActivity (without "sec") and by DorrezoWebFragment.
 * createWebView takes the PlayableWebView that the ad registered under controllerId (the
 * controllerId extra) and listens to it. setupWebView loads the placement when the view holds no page yet or a
 * blank one, and reports the open through the view's reporter; onError reports a failure the same
 * way. The retry view calls setLoadingState, which reloads a page that failed.
 */
package com.dorrezo.space.code

import android.app.Activity
import com.dorrezo.space.utils.ErrorUtils

class FragmentViewController(activity: Activity, standalone: Boolean) : BaseWebPresenter(activity, standalone) {
    val playableWebView: PlayableWebView?
        get() = playableView

    override fun createWebView() {
        val view = ControllerRegistry.getController(controllerId) as? PlayableWebView ?: return
        // A view closed by an earlier show reports its play time and close again on this one.
        view.closed.set(false)
        view.listener = this
        playableView = view
    }

    override fun setupWebView() {
        val view = playableView ?: return
        if (view.currentUrl == null || view.currentUrl == "about:blank") {
            view.loadPlacement()
        }
        view.reporter?.onReady()
    }

    override fun setLoadingState(forceReload: Boolean) {
        val view = playableView ?: return
        if (view.isFinished()) {
            removeFailedView()
            view.loadPlacement()
        }
    }

    override fun onError(msg: String) {
        val view = playableView ?: ControllerRegistry.getController(controllerId) as? PlayableWebView
        view?.reporter?.onFailed(ErrorUtils.getShowErrorWithMsg(placementId, msg))
    }
}
