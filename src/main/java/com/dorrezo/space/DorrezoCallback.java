/*
 * The unified callback set with Dorrezo.setCallback. It names the events as the host sees the ad
 * kinds: banner where the listener says icon, interstitial where it says interactive.
 * CallbackWrapper turns listener events into these calls.
 */
package com.dorrezo.space;

public interface DorrezoCallback {
    void onInitSuccess();

    void onInitFailed(DorrezoError error);

    void onBannerReady(String placementId);

    void onBannerLoadFailed(String placementId, DorrezoError error);

    void onBannerShowFailed(String placementId, DorrezoError error);

    void onBannerClick(String placementId);

    void onInterstitialOpen(String placementId);

    void onInterstitialOpenFailed(String placementId, DorrezoError error);

    void onInterstitialClose(String placementId);

    void onOfferWallOpen(String placementId);

    void onOfferWallOpenFailed(String placementId, DorrezoError error);

    void onOfferWallClose(String placementId);

    void onGSpaceOpen(String placementId);

    void onGSpaceOpenFailed(String placementId, DorrezoError error);

    void onGSpaceClose(String placementId);

    void onUserInteraction(String placementId, String type);
}
