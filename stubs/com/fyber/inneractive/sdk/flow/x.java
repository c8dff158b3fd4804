/*
 * Stand-in for the Fyber Marketplace SDK's ad content base (flow.x): its request a and session b.
 */
package com.fyber.inneractive.sdk.flow;

import com.fyber.inneractive.sdk.external.InneractiveAdRequest;

public class x {
    public InneractiveAdRequest a;
    public Object b;
}
