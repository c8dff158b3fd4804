/*
 * Stand-in for the MSA SDK's result codes (the SDK is not served); only the one the stand-in
 * MdidSdkHelper returns.
 */
package com.bun.miitmdid.core;

public class InfoCode {
    public static final int INIT_ERROR_MANUFACTURER_NOSUPPORT = 1008611;
}
