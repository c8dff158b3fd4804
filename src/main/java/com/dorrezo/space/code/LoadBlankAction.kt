package com.dorrezo.space.code

import com.dorrezo.space.log.DevLog

/**
 * Function object that loads about:blank into the controller and logs the failure instead of
 * throwing if the load fails.
 */
internal class LoadBlankAction(private val controller: BaseWebController) : () -> Unit {
    override fun invoke() {
        try {
            controller.loadUrl("about:blank")
        } catch (t: Throwable) {
            DevLog.logE("loadBlank Failed for pid: ${controller.placementId}", t)
        }
    }
}
