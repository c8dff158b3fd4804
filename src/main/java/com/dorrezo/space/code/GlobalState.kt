/*
 * Process-wide values: the session id sent with every request (made by the first
 * buildDeviceInfo and kept for the process) and whether the CPU is ARM, worked out once.
 */
package com.dorrezo.space.code

object GlobalState {
    var sessionId: String? = null
    var isArmCpu: Boolean? = null
}
