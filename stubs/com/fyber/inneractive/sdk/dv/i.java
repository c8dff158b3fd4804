/*
 * Stand-in for the Fyber Marketplace SDK's ad session (dv.i).
 */
package com.fyber.inneractive.sdk.dv;

public class i {
}
