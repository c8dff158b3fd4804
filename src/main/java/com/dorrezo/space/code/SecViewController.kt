/*
 * Web presenter for a secondary page that reuses or creates a PlayableWebView. Without newWebView,
 * createWebView takes the controller registered under controllerId, or registers a new one there,
 * and then sets the view's listener to this presenter and sets skipReport. setLoadingState loads the
 * intent's Url extra or reloads the page. release destroys the view or reloads it for reuse,
 * depending on newWebView.
 */
package com.dorrezo.space.code

import android.app.Activity
import android.text.TextUtils
import com.dorrezo.space.log.DevLog
import com.dorrezo.space.utils.ContextUtils

class SecViewController(activity: Activity, fromToolbar: Boolean) : BaseWebPresenter(activity, fromToolbar) {
    val url: String? = activity.intent.getStringExtra("Url")

    override fun setupWebView() {
    }

    override fun setLoadingState(forceReload: Boolean) {
        val view = this@SecViewController.playableView
        if (view != null && view.isActive) {
            // A pending view is left alone. Otherwise an explicit Url takes priority, and a reload
            // happens only when forced, finished or showing about:blank.
            if (view.pending) {
                return
            }
            val url = this.url
            if (url != null) {
                view.loadUrl(url)
            } else if (forceReload || view.isFinished() || TextUtils.equals(view.webView.getUrl(), "about:blank")) {
                view.webView.reload()
            }
        }
    }

    override fun onError(error: String) {
    }

    override fun createWebView() {
        if (!newWebView) {
            val controller = ControllerRegistry.getController(controllerId)
            if (controller is PlayableWebView) {
                playableView = controller
            }
        }
        if (playableView == null) {
            playableView = PlayableWebView(ContextUtils.getApplication(), placementId!!).also {
                if (!newWebView) {
                    ControllerRegistry.registerController(controllerId, it)
                }
            }
        }
        val view: PlayableWebView? = playableView
        if (view != null) {
            view.skipReport = true
            view.listener = this
            view.closed.set(true)
        }
    }

    override fun release() {
        try {
            super.release()
            val view: PlayableWebView? = playableView
            if (view != null) {
                view.reset()
                // Without newWebView, the view stays registered under controllerId, so it is reloaded
                // for the next createWebView instead of being destroyed.
                if (newWebView) {
                    view.destroy()
                } else {
                    view.webView.reload()
                }
            }
        } catch (e: Throwable) {
            DevLog.logW("SecViewController destroy error: ", e)
        }
    }
}
