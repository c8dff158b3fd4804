/*
 * The error callback showInFragment hands to FullScreenManager: a failed show reaches the listener
 * as onInteractiveOpenFailed.
 */
package com.dorrezo.space.code

import com.dorrezo.space.DorrezoError

object ShowErrorCallback {
    val callback: (String?, DorrezoError) -> Unit = { pid, error ->
        ListenerDispatcher.notifyInteractiveOpenFailed(pid, error)
    }
}
