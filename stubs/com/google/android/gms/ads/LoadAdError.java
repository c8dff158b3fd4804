/*
 * Stand-in for Google Mobile Ads' LoadAdError (play-services-ads is not served): an ad load
 * failure carrying its message.
 */
package com.google.android.gms.ads;

public class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
