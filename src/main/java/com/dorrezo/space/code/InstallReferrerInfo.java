package com.dorrezo.space.code;

public final class InstallReferrerInfo {

    public static String installReferrer = "";
    public static String utmMedium = "";
}
