/*
 * Relays the show events of a full-screen ad to its owner's FullScreenAdCallback, tagged with
 * owner.placementId, and keeps owner.isShowing true only from onReady until onClosed or onFailed.
 */
package com.dorrezo.space.code

import com.dorrezo.space.DorrezoError

class CoreAdCallback(val owner: FullScreenAdCore) : AdCallback {
    override fun onClosed() {
        owner.isShowing = false
        owner.callback?.onAdClose(owner.placementId)

    }

    override fun onFailed(error: DorrezoError) {
        owner.isShowing = false
        owner.callback?.onAdShowFailed(owner.placementId, error)
    }

    override fun onAction(action: String) {
        owner.callback?.onAdAction(owner.placementId, action)
    }

    override fun onReady() {
        owner.isShowing = true
        owner.callback?.onAdShowed(owner.placementId)
    }

}
