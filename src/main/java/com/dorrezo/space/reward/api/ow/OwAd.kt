/*
 * The full-screen ad of model 1, the offer wall.
 */
package com.dorrezo.space.reward.api.ow

import com.dorrezo.space.fullscreen.FullScreenAd

class OwAd(pid: String) : FullScreenAd(pid) {
    override val model: Int
        get() = 1
}
