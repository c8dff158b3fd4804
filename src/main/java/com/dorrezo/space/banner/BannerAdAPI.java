/*
 * What the BannerAd view calls on its ad core: size and listener, load, readiness, show (the view
 * to place) and destroy.
 */
package com.dorrezo.space.banner;

import android.view.View;

import com.dorrezo.space.AdSize;

public interface BannerAdAPI {
    AdSize getAdSize();

    void setAdSize(AdSize adSize);

    BannerAdListener getAdListener();

    void setAdListener(BannerAdListener listener);

    boolean isReady();

    void loadAd();

    View showAd();

    void destroy();
}
