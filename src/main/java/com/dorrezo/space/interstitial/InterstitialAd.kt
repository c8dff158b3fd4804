/*
 * The full-screen ad of model 0, the interstitial or interactive ad.
 */
package com.dorrezo.space.interstitial

import com.dorrezo.space.fullscreen.FullScreenAd

class InterstitialAd(pid: String) : FullScreenAd(pid) {
    override val model: Int
        get() = 0
}
