package com.dorrezo.space.code;

public final class Settings2 {

    public static String configValueA = "";
    public static String configValueB = "";
}
