/*
 * Wraps one BaseWebView per placement and drives it through loading, resume and teardown.
 * Construction wires the web client and a JsBridge exposed to page script as "sdk". It then
 * registers the controller in ControllerRegistry under getCacheKey, and destroy removes that entry
 * and sets state to 4. loadPlacement builds the URL, adds tracking params from campaign and loads
 * it on the main thread. onLoadFailed sets state to 3, and onResumedChanged uses state to decide
 * whether a resume event goes to the page.
 */
package com.dorrezo.space.code

import android.content.Context
import android.graphics.Color
import android.view.View
import android.webkit.WebChromeClient
import com.dorrezo.space.log.DevLog
import com.dorrezo.space.model.Placement
import com.dorrezo.space.utils.ContextUtils
import com.dorrezo.space.utils.ErrorUtils
import com.dorrezo.space.utils.runOnMainThread
import com.dorrezo.space.web.BaseWebView
import java.util.concurrent.atomic.AtomicBoolean

/**
 * WebView 控制器基类
 */
abstract class BaseWebController(context: Context, val placementId: String) {
    companion object {
        @JvmStatic
        fun buildUrl(controller: BaseWebController): String {
            // did is added only when baseUrl lacks it. The ad id lookup is skipped only when the
            // stored user_privacy value is not "1" and the shared bundle explicitly holds false
            // for the AD_ID key, so a missing bundle still allows the lookup.
            var url = controller.baseUrl
            // did
            if (!UrlParamHelper.hasParam(url, "did")) {
                var privacyConfig: String? = ""
                ContextUtils.getApplication()?.let { context ->
                    val preferences = context.getSharedPreferences("DorrezoInfo", Context.MODE_PRIVATE)
                    privacyConfig = preferences.getString("user_privacy", "")
                }
                val ignoreAdId = "1" != privacyConfig
                        && SharedState.sharedBundle?.getBoolean("com.dorrezo.space.permission.AD_ID", true) == false
                // 获取adid
                if (!ignoreAdId) {
                    val did: String? = AdIdClient.getAdInfo(ContextUtils.getApplication())?.id
                    if (!did.isNullOrEmpty()) {
                        url = UrlParamHelper.appendParam(url, "did", did)
                    }
                }
            }
            controller.saveBuiltUrl(url)
            // adsize
            val adSize = controller.adSize
            // adsize is appended whenever adSize is non-empty, without checking for an existing
            // parameter. For example, "320x50" adds adsize=320x50.
            if (!adSize.isNullOrEmpty()) {
                url = UrlParamHelper.appendParam(url, "adsize", adSize)
            }
            return url
        }
    }

    val webView = BaseWebView(context)
    abstract val baseUrl: String
    abstract fun saveBuiltUrl(url: String?)
    var campaign: AdResult? = null
    var adSize: String? = null
    val resumed: AtomicBoolean = AtomicBoolean(false)
    val pendingResume: AtomicBoolean = AtomicBoolean(false)
    var listener: PageEventListener? = null
    var pageListener: AdEventListener? = null
    var visible: Boolean = false
    private var cacheKey: String? = null
    /**
     * Kotlin's lazy runs the PlacementStore lookup once, on the first getPlacement call, and keeps
     * the result, null included, for the controller's lifetime.
     */
    private val placement: Lazy<Placement?> = lazy { PlacementStore.getPlacement(placementId) }
    var currentUrl: String? = null

    var state: Int = 0

    fun getPlacement(): Placement? = placement.value

    init {
        try {
            webView.setWebViewClient(AdWebViewClient(this))
            webView.addJavascriptInterface(JsBridge(getCacheKey()), "sdk")
            // The page counts as resumed while its web view is attached to a window.
            webView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) = onResumedChanged(true)
                override fun onViewDetachedFromWindow(v: View) = onResumedChanged(false)
            })
            val p = getPlacement()
            if (p != null && p.type == 1) {
                // 透明背景
                webView.setBackgroundColor(Color.TRANSPARENT)
            }
            ControllerRegistry.registerController(getCacheKey(), this)
        } catch (e: Throwable) {
            // log: BaseWebController 初始化失败
            DevLog.logE(javaClass.simpleName, e)
            // The error is rethrown after logging, so construction fails and no controller is
            // returned.
            throw e
        }
    }

    fun destroy() {
        try {
            val key = getCacheKey()
            ControllerRegistry.getControllerMap().remove(key)
            pendingResume.set(false)
            state = 4
            webView.destroy()
        } catch (e: Throwable) {
            // log: WebView 销毁失败
            DevLog.logE("WebView destroy failed", e)
        }
    }

    fun setChromeClient(webChromeClient: WebChromeClient) {
        webView.setWebChromeClient(webChromeClient)
    }

    fun loadUrl(url: String) {
        DevLog.logD("BaseWebController loadUrl: $url")
        currentUrl = url
        webView.loadUrl(url)
    }

    open fun onReceivedError(failUrl: String?, code: Int?, msg: String?) {
        DevLog.logE("onReceivedError mUrl: $currentUrl, failUrl: $failUrl, code: $code, msg: $msg")
    }

    open fun onResumedChanged(resumed: Boolean) {
        visible = resumed
        if (resumed) {
            // After state 3 or 4, a resume resets state to 1 if pendingResume is set, and to 0
            // otherwise; other states are kept. For example, state 3 with pendingResume true
            // becomes 1 and sends "wv.resume" once, while resumed is still false.
            state = if (state == 3 || state == 4) {
                if (pendingResume.get()) 1 else 0
            } else {
                state
            }
            if (state == 1) {
                if (!this.resumed.get()) {
                    sendEvent("wv.resume")
                    this.resumed.set(true)
                }
            }
            // History clearing and the page listener's onResumed run on every resume, whatever the
            // state.
            runOnMainThread(ClearHistoryAction(this))
            pageListener?.onResumed()
        }
    }

    open fun onDetach() {
        pageListener?.onDetached()
    }

    fun onLoadFailed() {
        state = 3
        visible = false
        val error = ErrorUtils.getLoadErrorWithMsg(placementId, "Placement template load failed")
        pageListener?.onLoadFailed(error)
    }

    fun sendEvent(event: String) {
        JsBridgeHelper.reportWvEvent(this, event)
    }

    val isActive: Boolean
        get() = state != 4

    fun loadPlacement() {
        // Without a placement nothing is loaded and no error is reported.
        if (getPlacement() == null) return
        runOnMainThread {
            try {
                var url = buildUrl(this@BaseWebController)
                url = JsBridgeHelper.addTrackingParams(url, campaign)
                loadUrl(url)
            } catch (e: Throwable) {
                // log: loadPlacement 失败
                DevLog.logE("loadPlacement Failed for pid: $placementId", e)
            }
        }
    }

    fun getCacheKey(): String {
        // The key is computed once and then memoised. For example, id "p1" with hashCode 42 gives
        // "p142".
        return cacheKey ?: (placementId + this.hashCode()).also { cacheKey = it }
    }
}
