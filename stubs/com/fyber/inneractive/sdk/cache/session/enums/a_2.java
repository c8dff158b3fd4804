/*
 * Stand-in for the Fyber Marketplace SDK's session event enum (cache.session.enums): CLICK.
 */
package com.fyber.inneractive.sdk.cache.session.enums;

public enum a_2 {
    CLICK
}
