package com.dorrezo.space.code

import com.dorrezo.space.log.DevLog

/**
 * Function object that loads about:blank into the controller and logs the failure instead of
 * throwing if the load fails.
 */
internal class LoadBlankAction(private val webView: BaseWebController) : () -> Unit {
    override fun invoke() {
        try {
            webView.loadUrl("about:blank")
        } catch (t: Throwable) {
            DevLog.logE("loadBlank Failed for pid: ${webView.placementId}", t)
        }
    }
}
