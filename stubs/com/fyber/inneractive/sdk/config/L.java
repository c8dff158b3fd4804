/*
 * Stand-in for the Fyber Marketplace SDK's unit config (config.L): its display type b.
 */
package com.fyber.inneractive.sdk.config;

import com.fyber.inneractive.sdk.config.enums.UnitDisplayType;

public class L {
    public UnitDisplayType b;
}
