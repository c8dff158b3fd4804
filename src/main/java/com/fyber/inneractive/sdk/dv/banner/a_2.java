/*
 * Forwards Google Mobile Ads banner listener callbacks into the owning b instance held in field a.
 * The impression and load callbacks either act on objects stored on the owner or set flags on it
 * when those objects are absent. The open callback walks a chain of owner state, stopping at the
 * first null, to record a click. A load failure passes the spot id and the error message to e.a.
 */
package com.fyber.inneractive.sdk.dv.banner;

import com.fyber.inneractive.sdk.config.L;
import com.fyber.inneractive.sdk.config.S;
import com.fyber.inneractive.sdk.config.T;
import com.fyber.inneractive.sdk.config.enums.UnitDisplayType;
import com.fyber.inneractive.sdk.dv.handler.e;
import com.fyber.inneractive.sdk.dv.i;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.flow.A;
import com.fyber.inneractive.sdk.flow.k;
import com.fyber.inneractive.sdk.flow.x;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

public final class a_2 extends AdListener {

    /**
     * Every handler reads the owner's fields at call time, so values set on it after construction
     * are seen.
     */
    public final b a;

    public a_2(b owner) {
        this.a = owner;
    }

    /**
     * When h is not yet set, the impression is kept by setting the owner's j flag rather than
     * being dropped.
     */
    @Override
    public void onAdImpression() {
        b banner = a;
        c controller = banner.h;
        if (controller != null) {
            controller.u();
        } else {
            banner.j = true;
        }
    }

    /**
     * The owner's k flag is set and f is called only when g exists; with g null the load callback
     * does nothing.
     */
    @Override
    public void onAdLoaded() {
        b banner = a;
        k loader = banner.g;
        if (loader != null) {
            banner.k = true;
            loader.f();
        }
    }

    @Override
    public void onAdOpened() {
        A flow = a.h;
        if (flow == null) {
            return;
        }
        // This callback carries no touch position, so NaN is passed for both coordinates.
        flow.a(flow.w(), Float.NaN, Float.NaN);

        // Each later step returns silently at the first null, so the session call and the click
        // report happen only when the whole chain is present.
        x content = flow.b_3;
        if (content == null) {
            return;
        }
        i session = (i) ((b) content).b;
        if (session == null) {
            return;
        }
        A.a(session);

        T spotConfig = ((b) flow.b_3).d;
        if (spotConfig == null) {
            return;
        }
        L unitConfig = ((S) spotConfig).c;
        if (unitConfig == null) {
            return;
        }
        // MRECT units report as rectangle display, and every other display type reports as banner
        // display.
        A.a(com.fyber.inneractive.sdk.cache.session.enums.a_2.CLICK,
                unitConfig.b == UnitDisplayType.MRECT
                        ? com.fyber.inneractive.sdk.cache.session.enums.c.RECTANGLE_DISPLAY
                        : com.fyber.inneractive.sdk.cache.session.enums.c.BANNER_DISPLAY);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        InneractiveAdRequest request = a.a;
        // A missing request gives a null spot id instead of skipping the report.
        String spotId = request == null ? null : request.getSpotId();
        e.a(spotId,
                com.fyber.inneractive.sdk.dv.enums.a_2.Load,
                a.a,
                (i) a.b,
                error.getMessage());
    }
}
