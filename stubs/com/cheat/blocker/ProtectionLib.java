/*
 * Stand-in for the anti-fraud library that supplies a device identity, which no registry serves.
 * It answers as a device without that service: no identity, so the "ssd" field is left out.
 */
package com.cheat.blocker;

import android.content.Context;

public class ProtectionLib {
    public static String getIdentity(Context context, boolean organic) {
        return null;
    }
}
