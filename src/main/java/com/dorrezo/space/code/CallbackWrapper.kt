/*
 * Lets a DorrezoCallback sit in the listener slot: each DorrezoListener event is forwarded to the
 * matching callback method, icon events as banner events and interactive events as interstitial
 * events.
 */
package com.dorrezo.space.code

import com.dorrezo.space.DorrezoCallback
import com.dorrezo.space.DorrezoError
import com.dorrezo.space.DorrezoListener

class CallbackWrapper(private val callback: DorrezoCallback) : DorrezoListener {
    override fun onInitSuccess() = callback.onInitSuccess()
    override fun onInitFailed(error: DorrezoError) = callback.onInitFailed(error)
    override fun onIconReady(placementId: String) = callback.onBannerReady(placementId)
    override fun onIconLoadFailed(placementId: String, error: DorrezoError) = callback.onBannerLoadFailed(placementId, error)
    override fun onIconShowFailed(placementId: String, error: DorrezoError) = callback.onBannerShowFailed(placementId, error)
    override fun onIconClick(placementId: String) = callback.onBannerClick(placementId)
    override fun onInteractiveOpen(placementId: String) = callback.onInterstitialOpen(placementId)
    override fun onInteractiveOpenFailed(placementId: String, error: DorrezoError) =
        callback.onInterstitialOpenFailed(placementId, error)
    override fun onInteractiveClose(placementId: String) = callback.onInterstitialClose(placementId)
    override fun onOfferWallOpen(placementId: String) = callback.onOfferWallOpen(placementId)
    override fun onOfferWallOpenFailed(placementId: String, error: DorrezoError) =
        callback.onOfferWallOpenFailed(placementId, error)
    override fun onOfferWallClose(placementId: String) = callback.onOfferWallClose(placementId)
    override fun onGSpaceOpen(placementId: String) = callback.onGSpaceOpen(placementId)
    override fun onGSpaceOpenFailed(placementId: String, error: DorrezoError) = callback.onGSpaceOpenFailed(placementId, error)
    override fun onGSpaceClose(placementId: String) = callback.onGSpaceClose(placementId)
    override fun onUserInteraction(placementId: String, type: String) = callback.onUserInteraction(placementId, type)
}
