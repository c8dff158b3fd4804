/*
 * Stand-in for the Fyber Marketplace SDK's ad flow (flow.A): its content b_3 and the click and
 * session reports a_2 makes, which only log under the "Fyber" tag.
 */
package com.fyber.inneractive.sdk.flow;

import android.util.Log;

import com.fyber.inneractive.sdk.cache.session.enums.c;
import com.fyber.inneractive.sdk.dv.i;

public class A {
    public x b_3;

    public Object w() {
        return null;
    }

    public void a(Object content, float x, float y) {
        Log.d("Fyber", "A.a click " + x + "," + y);
    }

    public static void a(i session) {
        Log.d("Fyber", "A.a session");
    }

    public static void a(com.fyber.inneractive.sdk.cache.session.enums.a_2 event, c type) {
        Log.d("Fyber", "A.a " + event + " " + type);
    }
}
