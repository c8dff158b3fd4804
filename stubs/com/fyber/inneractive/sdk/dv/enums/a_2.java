/*
 * Stand-in for the Fyber Marketplace SDK's report stage enum (dv.enums): the Load value.
 */
package com.fyber.inneractive.sdk.dv.enums;

public enum a_2 {
    Load
}
