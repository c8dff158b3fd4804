/*
 * Stand-in for the Fyber Marketplace SDK's error reporter (dv.handler.e): a only logs what it is
 * told under the "Fyber" tag.
 */
package com.fyber.inneractive.sdk.dv.handler;

import android.util.Log;

import com.fyber.inneractive.sdk.dv.i;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;

public class e {
    public static void a(String spotId, com.fyber.inneractive.sdk.dv.enums.a_2 stage, InneractiveAdRequest request, i session, String message) {
        Log.d("Fyber", "e.a " + spotId + " " + stage + " " + message);
    }
}
