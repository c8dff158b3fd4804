/*
 * The two logging switches: forceDebug (set by Dorrezo.debug) opens DevLog, forceLog (set from the
 * init config's d flag) opens SLog and lets requests go through the system proxy.
 */
package com.dorrezo.space.code

object DevLogFlags {
    @JvmField
    var forceDebug = false
    @JvmField
    var forceLog = false

    @JvmStatic
    fun isDebugEnabled() = forceDebug

    @JvmStatic
    fun isLogEnabled() = forceLog
}
