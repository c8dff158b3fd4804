/*
 * Stand-in for the Fyber Marketplace SDK's Google banner owner (dv.banner.b), the owner a_2
 * forwards to: its content h, load listener g, spot config d and the impression/load flags j, k.
 */
package com.fyber.inneractive.sdk.dv.banner;

import com.fyber.inneractive.sdk.config.T;
import com.fyber.inneractive.sdk.flow.k;
import com.fyber.inneractive.sdk.flow.x;

public class b extends x {
    public c h;
    public k g;
    public T d;
    public boolean j;
    public boolean k;
}
