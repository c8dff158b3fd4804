package com.dorrezo.space.code;

import com.dorrezo.space.DorrezoError;
import com.dorrezo.space.banner.BannerAdListener;
import com.dorrezo.space.fullscreen.FullScreenAd;
import com.dorrezo.space.fullscreen.FullScreenAdCallback;
import com.dorrezo.space.log.SLog;
import com.dorrezo.space.utils.ThreadUtils;

/**
 * The callback of the full-screen ad a banner opens on a full-screen click. It does what
 * FullScreenCallback does for an ad of no model (user interactions go to ListenerDispatcher, a
 * close preloads the page again or loads a blank one), and a show failure reaches the banner's
 * listener.
 */
public final class BannerAdCallback implements FullScreenAdCallback {

    public final BannerAdPresenter presenter;

    private final FullScreenCallback base;

    public BannerAdCallback(BannerAdPresenter presenter, FullScreenAd ad) {
        this.presenter = presenter;
        this.base = new FullScreenCallback(-1, ad);
    }

    @Override
    public void onAdAction(String pid, String type) {
        base.onAdAction(pid, type);
    }

    @Override
    public void onAdClick(String pid) {
        base.onAdClick(pid);
    }

    @Override
    public void onAdClose(String pid) {
        base.onAdClose(pid);
    }

    @Override
    public void onAdShowFailed(String pid, DorrezoError error) {
        SLog.logW("banner full screen open failed error: " + error + ", pid: " + pid);
        BannerAdListener listener = presenter.getAdListener();
        if (listener != null) {
            ThreadUtils.INSTANCE.runOnUiThread(() -> listener.onBannerShowFailed(pid, error));
        }
    }

    @Override
    public void onAdShowed(String pid) {
        base.onAdShowed(pid);
    }
}
