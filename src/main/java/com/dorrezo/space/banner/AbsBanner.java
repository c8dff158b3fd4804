/*
 * A BannerAdPresenter offered as a BannerAdAPI, so the BannerAd view can drive it. After a reported
 * impression it preloads the page of the banner's full-screen ad when the placement asks for
 * preloading.
 */
package com.dorrezo.space.banner;

import android.content.Context;

import com.dorrezo.space.code.BannerAdPresenter;
import com.dorrezo.space.fullscreen.FullScreenAd;
import com.dorrezo.space.model.Placement;

public abstract class AbsBanner extends BannerAdPresenter implements BannerAdAPI {

    public AbsBanner(Context context, String pid) {
        super(context, pid);
    }

    @Override
    public void preLoadPlacement() {
        FullScreenAd ad = getFullScreenAd();
        Placement placement = getPlacement();
        if (ad != null && placement != null && placement.isPreLoad()) {
            ad.setLoadRetry(true);
            ad.loadPlacement();
        }
    }
}
