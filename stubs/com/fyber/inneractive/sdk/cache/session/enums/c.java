/*
 * Stand-in for the Fyber Marketplace SDK's session display type enum (cache.session.enums.c).
 */
package com.fyber.inneractive.sdk.cache.session.enums;

public enum c {
    RECTANGLE_DISPLAY,
    BANNER_DISPLAY
}
