package com.dorrezo.space.code;

import com.dorrezo.space.ApiMngr;
import com.dorrezo.space.DorrezoError;
import com.dorrezo.space.banner.BannerAdListener;
import com.dorrezo.space.fullscreen.FullScreenAd;
import com.dorrezo.space.fullscreen.FullScreenAdCallback;
import com.dorrezo.space.log.DevLog;
import com.dorrezo.space.log.SLog;
import com.dorrezo.space.model.Placement;
import com.dorrezo.space.utils.ThreadUtils;

import kotlin.ExceptionsKt;

/**
 * The callback of the full-screen ad a banner opens on a full-screen click. It does for the banner
 * what FullScreenCallback does for a model: user interactions go to ListenerDispatcher, a close
 * preloads the page again or loads a blank one, and a show failure reaches the banner's listener.
 */
public final class BannerAdCallback implements FullScreenAdCallback {

    public final BannerAdPresenter presenter;

    public final FullScreenAd ad;

    public BannerAdCallback(BannerAdPresenter presenter, FullScreenAd ad) {
        this.presenter = presenter;
        this.ad = ad;
    }

    @Override
    public void onAdAction(String pid, String type) {
        ListenerDispatcher.notifyUserInteraction(pid, type);
    }

    @Override
    public void onAdClick(String pid) {
        FullScreenAdCallback.DefaultImpls.onAdClick(this, pid);
    }

    @Override
    public void onAdClose(String pid) {
        DevLog.logD("BannerAdCallback: onAdClose, placementId: " + pid);
        try {
            Placement placement = ApiMngr.INSTANCE.getPlacement(pid);
            if (placement != null && placement.isPreLoad()) {
                ad.setLoadRetry(true);
                ad.loadPlacement();
            } else {
                ad.loadBlank();
            }
        } catch (Throwable e) {
            DevLog.logW("BannerAdCallback: onAdClose, preload failed: placementId: " + pid + ", e: " + ExceptionsKt.stackTraceToString(e));
        }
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
        DevLog.logD("BannerAdCallback: onAdShowed, placementId: " + pid);
    }
}
