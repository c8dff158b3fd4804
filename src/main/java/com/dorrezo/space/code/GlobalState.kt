/*
 * Process-wide values: the session id sent with every request (made by the first
 * buildDeviceInfo and kept for the process) and the emulator check's result, worked out once.
 */
package com.dorrezo.space.code

object GlobalState {
    var cachedId: String? = null
    var cachedFlag: Boolean? = null
}
