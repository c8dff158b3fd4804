/*
 * The error callback openInteractive hands to FullScreenManager: a failed open reaches the
 * listener as onInteractiveOpenFailed.
 */
package com.dorrezo.space.code

import com.dorrezo.space.DorrezoError

object OpenErrorCallback {
    val callback: (String?, DorrezoError) -> Unit = { pid, error ->
        ListenerDispatcher.notifyInteractiveOpenFailed(pid, error)
    }
}
