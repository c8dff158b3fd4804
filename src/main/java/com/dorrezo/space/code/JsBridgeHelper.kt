/*
 * Bridges native code to JavaScript in a WebView. It builds script strings, either a call to a
 * named callback or an sdk.onMessage event, and sends every evaluation through
 * evaluateJsOnUiThread so it runs on the UI thread. The success and failure helpers find the
 * WebView by placement id through ControllerRegistry and pass the result to JavaScript as a JSON
 * object with a code field. It also appends ad tracking values to URLs and compares URLs while
 * ignoring their query and fragment.
 */
package com.dorrezo.space.code

import android.text.TextUtils
import android.webkit.WebView
import com.dorrezo.space.log.DevLog
import com.dorrezo.space.utils.ThreadUtils
import org.json.JSONObject
import java.net.URI

object JsBridgeHelper {

    /**
     * Calls WebView.evaluateJavascript directly with no result callback, so the caller must
     * already be on the UI thread. The other methods reach it only through evaluateJsOnUiThread.
     */
    fun evaluateJs(webView : WebView, jsStr : String ) {
        webView.evaluateJavascript(jsStr, null)
    }

    /**
     * Each parameter is appended only when it is positive or non-empty. For example, tid 5, ptid 0
     * and cids "1,2" add tid and cids but skip ptid. A failure part-way keeps whatever was already
     * appended, and a null adResult returns url unchanged.
     */
    fun addTrackingParams(url: String, adResult: AdResult?): String {
        var resultUrl = url
        if (adResult != null) {
            try {
                val tid = adResult.tid
                if (tid > 0) {
                    resultUrl = UrlParamHelper.appendParam(resultUrl, "tid", tid.toString())
                }
                val ptid = adResult.ptid
                if (ptid > 0) {
                    resultUrl = UrlParamHelper.appendParam(resultUrl, "ptid", ptid.toString())
                }
                val cids = adResult.cids
                if (cids != null && cids.isNotEmpty()) {
                    resultUrl = UrlParamHelper.appendParam(resultUrl, "cids", cids)
                }
            } catch (e: Throwable) {
            }
        }
        return resultUrl
    }
    @Synchronized
    fun evaluateJsOnUiThread(webView: WebView?, jsStr: String?) {
        // A null WebView or a null or empty script is dropped quietly, so nothing is posted.
        if (webView == null || jsStr == null || jsStr.isEmpty()) {
            return
        }
        ThreadUtils.runOnUiThread(Runnable { evaluateJs(webView, jsStr) })
    }

    /*Invoke js callback*/
    fun invokeJsCallback(
        webView: WebView?,
        callbackId: String?,
        responseData: Any?,
        isSuccess: Boolean
    ) {
        if (callbackId.isNullOrEmpty()) {
            DevLog.logI("c2 invokeJSCallback -- no callbackId provided")
            return
        }
        try {
            // Success produces {"code":0,"data":...} and failure produces {"code":-1}. org.json
            // removes a key put with a null value, so a success with null data yields only the
            // code.
            val response = JSONObject().apply {
                put("code", if (isSuccess) 0 else -1)
                if (isSuccess) {
                    put("data", responseData)
                }
            }
            invokeJsCallbackWithResult(webView, callbackId, response.toString())
        } catch (e: Exception) {
            DevLog.logW("c2 Exception in callback to JS: $e")
        }
    }

    fun invokeJsCallbackWithResult(
        webView: WebView?,
        callbackId: String,
        result: String
    ) {
        // callbackId is used as a JavaScript function expression. For example, "cb" with
        // {"code":-1} becomes cb({"code":-1}).
        val jsStr = "$callbackId($result)"
        if (webView != null) {
            evaluateJsOnUiThread(webView, jsStr)
        } else {
            DevLog.logW("c2 No available WebView to execute js")
        }
    }

    fun reportWvEvent(baseWebController: BaseWebController?, eventType: String) {
        DevLog.logI("c2 reportWvEvent: $eventType")
        if (baseWebController != null) {
            // For eventType "close" this yields sdk.onMessage({ type: "close"}). If the controller
            // has a null webView, evaluateJsOnUiThread drops the call.
            val jsCmdStr =
                "sdk.onMessage({ type: \"$eventType\"})"
            evaluateJsOnUiThread(baseWebController.webView, jsCmdStr)
        }
    }

    fun invokeFailureCallback(controllerId: String?, callbackId: String?) {
        // Does nothing when the id has no controller or its controller has no WebView, so
        // JavaScript gets no callback at all.
        val webController = ControllerRegistry.getController(controllerId)
        if (webController != null) {
            val webView = webController.webView
            if (webView != null) invokeJsCallback(webView, callbackId, null, false)
        }
    }

    fun invokeSuccessCallback(controllerId: String?, callbackId: String?, responseData: Any?) {
        val webController = ControllerRegistry.getController(controllerId)
        if (webController != null) {
            val webView = webController.webView
            if (webView != null) invokeJsCallback(webView, callbackId, responseData, true)
        }
    }

    /**
     * Compare url ignoring query part
     *
     * @param url1 The first url for comparison
     * @param url2 The second url for comparison
     * @return TRUE if urls are the same ignoring query part FALSE - otherwise
     */
    fun isSameUrlPath(url1: String?, url2: String?): Boolean {
        try {
            //Get rid of hashtag and query string first
            val uri1 = URI(url1)
            val uri2 = URI(url2)

            //Compare scheme, host and path part
            return (TextUtils.equals(uri1.scheme, uri2.scheme) && TextUtils.equals(
                uri1.authority,
                uri2.authority
            ) && TextUtils.equals(uri1.path, uri2.path))
        } catch (ignore: Exception) {
        }
        //Parsing failed - use default criteria
        return false
    }

}
