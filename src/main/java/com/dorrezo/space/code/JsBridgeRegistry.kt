/*
 * Maps the method names a page passes to sdk.executeM to their handlers. ApiMngr.addJsMethod adds
 * the host app's methods. The page's own signals to the SDK are registered here from the start:
 * "close" asks the presenter to close, "permission" asks for a permission, "fullScreen" is a click
 * that opens the full-screen ad and "action" reports a user interaction. A host method of the
 * same name replaces one of them.
 */
package com.dorrezo.space.code

import com.dorrezo.space.utils.runOnMainThread
import com.dorrezo.space.web.JsMethodHandler
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object JsBridgeRegistry {
    val methodHandlers = ConcurrentHashMap<String, JsMethodHandler>()

    init {
        methodHandlers["close"] = PageSignal { controller, _ -> controller.listener?.closeActivity() }
        methodHandlers["permission"] = PageSignal { controller, data ->
            data?.optString("permission")?.takeIf { it.isNotEmpty() }?.let { controller.listener?.onPermissionRequest(it) }
        }
        methodHandlers["fullScreen"] = PageSignal { controller, _ -> controller.pageListener?.onFullScreenClicked() }
        methodHandlers["action"] = PageSignal { controller, data ->
            (controller as? PlayableWebView)?.reporter?.onAction(data?.optString("type") ?: "")
        }
    }

    fun get(name: String): JsMethodHandler? = methodHandlers[name]

    /**
     * Runs a page signal on the main thread against the controller of the calling page, and
     * answers the page's callback with success. A page without a registered controller gets no
     * answer.
     */
    private class PageSignal(val action: (BaseWebController, JSONObject?) -> Unit) : JsMethodHandler {
        override fun handle(pid: String, data: JSONObject?, callback: String) {
            val controller = ControllerRegistry.getController(pid) ?: return
            runOnMainThread { action(controller, data) }
            JsBridgeHelper.invokeSuccessCallback(pid, callback, null)
        }
    }
}
