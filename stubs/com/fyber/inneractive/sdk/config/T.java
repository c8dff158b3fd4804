/*
 * Stand-in for the Fyber Marketplace SDK's spot config type (config.T).
 */
package com.fyber.inneractive.sdk.config;

public class T {
}
