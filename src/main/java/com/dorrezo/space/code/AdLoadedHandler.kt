/*
 * Stores a load result on its FullScreenAdCore, then calls onLoaded.
 */
package com.dorrezo.space.code

class AdLoadedHandler(val ad: FullScreenAdCore, val onLoaded: () -> Unit) : (AdResult?) -> Unit {
    override fun invoke(result: AdResult?) {
        ad.loadedAd = result
        onLoaded.invoke()
    }


}
