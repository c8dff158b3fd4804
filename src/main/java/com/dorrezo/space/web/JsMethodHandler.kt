/*
 * A native method a page can call through sdk.executeM. The handler gets the id of the calling
 * page's controller, the call's data object and the name of the page's callback, and answers
 * through ApiMngr.invokeSuccess or ApiMngr.invokeFailed with that id and callback.
 */
package com.dorrezo.space.web

import org.json.JSONObject

fun interface JsMethodHandler {
    fun handle(pid: String, data: JSONObject?, callback: String)
}
