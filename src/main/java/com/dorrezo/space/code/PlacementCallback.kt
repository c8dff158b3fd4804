/*
 * The page listener FullScreenAd.setWebControllerCallback installs: a loaded page runs onAdLoaded
 * and a failed one runs onLoadFail with the error.
 */
package com.dorrezo.space.code

import com.dorrezo.space.DorrezoError

class PlacementCallback(
    val onAdLoaded: () -> Unit,
    val onLoadFail: (DorrezoError) -> Unit,
) : AdEventListener {
    override fun onLoadSuccess() {
        onAdLoaded()
    }

    override fun onLoadFailed(error: DorrezoError?) {
        error?.let { onLoadFail(it) }
    }
}
