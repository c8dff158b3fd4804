/*
 * The host's listener for SDK events, set with Dorrezo.setListener: init, icon (banner) load, show
 * and click, the open/close/failure of interactive, offer wall and GSpace pages, and the user's
 * interactions inside them. ListenerDispatcher calls it on the main thread.
 */
package com.dorrezo.space;

public interface DorrezoListener {
    void onInitSuccess();

    void onInitFailed(DorrezoError error);

    void onIconReady(String placementId);

    void onIconLoadFailed(String placementId, DorrezoError error);

    void onIconShowFailed(String placementId, DorrezoError error);

    void onIconClick(String placementId);

    void onInteractiveOpen(String placementId);

    void onInteractiveOpenFailed(String placementId, DorrezoError error);

    void onInteractiveClose(String placementId);

    void onOfferWallOpen(String placementId);

    void onOfferWallOpenFailed(String placementId, DorrezoError error);

    void onOfferWallClose(String placementId);

    void onGSpaceOpen(String placementId);

    void onGSpaceOpenFailed(String placementId, DorrezoError error);

    void onGSpaceClose(String placementId);

    void onUserInteraction(String placementId, String type);
}
