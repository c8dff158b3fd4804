/*
 * Stand-in for the Fyber Marketplace SDK's UnitDisplayType: the MRECT value a_2 tests for.
 */
package com.fyber.inneractive.sdk.config.enums;

public enum UnitDisplayType {
    MRECT
}
