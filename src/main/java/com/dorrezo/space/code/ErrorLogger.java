/*
 * Logs an exception's message as a developer warning, appended straight after the given prefix
 * with no separator.
 */
package com.dorrezo.space.code;

import com.dorrezo.space.log.DevLog;

public final class ErrorLogger {

    public static void logException(Exception e, String msg) {
        DevLog.logW(msg + e.getMessage());
    }
}
