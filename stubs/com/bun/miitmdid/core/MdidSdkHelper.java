/*
 * Stand-in for the MSA device identifier SDK's entry point, which no registry serves. It answers
 * as a device without the vendor's identifier service does: the certificate is accepted and
 * InitSdk returns the "manufacturer not supported" code, so the caller reports an empty OAID.
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MdidSdkHelper {
    public static final int SDK_VERSION_CODE = 20220815;

    public static boolean InitCert(Context context, String pem) {
        return true;
    }

    public static int InitSdk(Context context, boolean isLog, IIdentifierListener listener) {
        return InfoCode.INIT_ERROR_MANUFACTURER_NOSUPPORT;
    }
}
