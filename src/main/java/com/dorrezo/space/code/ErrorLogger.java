package com.dorrezo.space.code;

import com.dorrezo.space.log.DevLog;

public final class ErrorLogger {

    public static void logException(Exception e, StringBuilder sb) {
        DevLog.logW(sb.append(e.getMessage()).toString());
    }
}
