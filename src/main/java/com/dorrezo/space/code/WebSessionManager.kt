/*
 * Keeps the extra web pages (sessions) that pages open beside their own. loadController readies a
 * PlayableWebView under the controller id the caller chose, loads controllerPayload (the session's
 * URL) into it and runs webPayload, a script, in the session's page once that page has loaded.
 * ApiMngr.showWebView shows such a session in GWebActivity, setUserConsent reaches the sessions
 * through activeControllerKeys, and destroySessions tears them all down.
 */
package com.dorrezo.space.code

import com.dorrezo.space.DorrezoError
import com.dorrezo.space.log.DevLog
import com.dorrezo.space.utils.ContextUtils
import com.dorrezo.space.utils.runOnMainThread
import java.util.concurrent.ConcurrentHashMap

class WebSessionManager {
    val activeControllerKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun loadController(controllerId: String, pid: String?, controllerPayload: String?, webPayload: String?) {
        runOnMainThread {
            val controller = ControllerRegistry.getController(controllerId) as? PlayableWebView
                ?: PlayableWebView(ContextUtils.getApplication(), pid ?: "").also {
                    ControllerRegistry.registerController(controllerId, it)
                }
            activeControllerKeys.add(controllerId)
            if (!webPayload.isNullOrEmpty()) {
                controller.pageListener = object : AdEventListener {
                    override fun onLoadSuccess() {
                        JsBridgeHelper.evaluateJsOnUiThread(controller.webView, webPayload)
                    }

                    override fun onLoadFailed(error: DorrezoError?) {}
                }
            }
            if (!controllerPayload.isNullOrEmpty()) {
                controller.loadUrl(controllerPayload)
            }
        }
    }

    /**
     * info names what ended the sessions (UcAd passes the id of its closing controller) and is
     * only logged.
     */
    fun destroySessions(info: String?) {
        DevLog.logD("WebSessionManager destroySessions: $info")
        runOnMainThread {
            for (key in activeControllerKeys) {
                ControllerRegistry.getControllerMap().remove(key)?.destroy()
            }
            activeControllerKeys.clear()
        }
    }

    object Holder {
        val instance = WebSessionManager()
    }
}
