/*
 * Stand-in for the Fyber Marketplace SDK's load listener (flow.k): f only logs under the "Fyber"
 * tag.
 */
package com.fyber.inneractive.sdk.flow;

import android.util.Log;

public class k {
    public void f() {
        Log.d("Fyber", "k.f");
    }
}
