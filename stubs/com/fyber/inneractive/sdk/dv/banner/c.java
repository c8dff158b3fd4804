/*
 * Stand-in for the Fyber Marketplace SDK's banner content (dv.banner.c): u, its impression, only
 * logs under the "Fyber" tag.
 */
package com.fyber.inneractive.sdk.dv.banner;

import android.util.Log;

import com.fyber.inneractive.sdk.flow.A;

public class c extends A {
    public void u() {
        Log.d("Fyber", "c.u");
    }
}
