/*
 * Process-wide values: the session id sent with every request (a new one per buildDeviceInfo)
 * and the emulator check's result, worked out once.
 */
package com.dorrezo.space.code

import java.util.UUID

object GlobalState {
    var cachedId: String? = UUID.randomUUID().toString()
    var cachedFlag: Boolean? = null
}
