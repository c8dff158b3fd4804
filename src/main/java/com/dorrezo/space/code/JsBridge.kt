/*
 * Receives JavaScript calls from a page tied to one placement id and routes each message to a
 * handler looked up in JsBridgeRegistry by the method name inside it.
 */
package com.dorrezo.space.code

import android.webkit.JavascriptInterface
import com.dorrezo.space.log.DevLog
import org.json.JSONObject

class JsBridge(
    val pid: String,
) {
    @JavascriptInterface
    fun adSdk() {
    }

    @JavascriptInterface
    fun executeM(params: String) {
        try {
            val controller = ControllerRegistry.getController(pid)
            DevLog.logI("executeM pid: ${controller?.placementId}, params: $params")
            val json = JSONObject(params)
            val jsData = json.optJSONObject("data")
            val methodName = jsData?.optString("m") ?: ""
            val callback = json.optString("cb")
            val handler = JsBridgeRegistry.get(methodName)
            if (handler != null) {
                handler.handle(pid, jsData, callback)
            } else {
                val controller = ControllerRegistry.getController(pid)
                val wv = controller?.webView
                if (wv != null) {
                    JsBridgeHelper.invokeJsCallback(wv, callback, null, false)
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}
