/*
 * The callback a FullScreenAd gives its core: each event goes on to the callback set on the ad,
 * except close, which runs the ad's own onAdClose so a subclass can clean up before passing it on.
 */
package com.dorrezo.space.fullscreen

import com.dorrezo.space.DorrezoError

class FullScreenCoreCallback(val ad: FullScreenAd) : FullScreenAdCallback {
    override fun onAdShowed(pid: String?) {
        ad.mCallback?.onAdShowed(pid)
    }

    override fun onAdShowFailed(pid: String?, error: DorrezoError) {
        ad.mCallback?.onAdShowFailed(pid, error)
    }

    override fun onAdClose(pid: String?) {
        ad.onAdClose()
    }

    override fun onAdAction(pid: String?, type: String?) {
        ad.mCallback?.onAdAction(pid, type)
    }

    override fun onAdClick(pid: String?) {
        ad.mCallback?.onAdClick(pid)
    }
}
