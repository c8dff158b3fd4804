/*
 * Stand-in for the Fyber Marketplace SDK's spot config (config.S): its unit config c.
 */
package com.fyber.inneractive.sdk.config;

public class S extends T {
    public L c;
}
