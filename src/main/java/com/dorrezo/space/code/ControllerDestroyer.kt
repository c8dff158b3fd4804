/*
 * Tears down a FullScreenAdPresenter's controller as a callable. Listeners are cleared before
 * reset and destroy so none fire during teardown, and the field is nulled even when teardown
 * throws.
 */
package com.dorrezo.space.code

import com.dorrezo.space.log.DevLog

internal class ControllerDestroyer(private val owner: FullScreenAdPresenter) : () -> Unit {
    override fun invoke() {
        try {
            this.owner.controller?.let {
                it.listener = null
                it.pageListener = null
                it.reset()
                it.destroy()
            }
        } catch (e: Throwable) {
            DevLog.logW("call destroy icon: ${this.owner.placementId}, failed: ${e.stackTraceToString()}")
        } finally {
            this.owner.controller = null
        }
    }
}
