/*
 * Defers initialization until an activity starts. While pendingInit is set, the first
 * onActivityStarted clears it, unregisters this listener and starts async init with the stored
 * callbacks.
 */
package com.dorrezo.space.code

import android.app.Activity
import android.os.Bundle
import com.dorrezo.space.DorrezoError
import com.dorrezo.space.core.EventManager
import com.dorrezo.space.log.DevLog
import com.dorrezo.space.utils.ErrorUtils

internal class InitActivityCallbacks(
    private val onInitCallback: (() -> Unit)?,
    private val onErrorCallback: ((DorrezoError) -> Unit)?
) : ActivityLifecycleTracker.ActivityLifecycleListener {

    /**
     * Only activity starts matter; the other lifecycle events are ignored.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivityStarted(activity: Activity) {
        try {
            if (InitManager.pendingInit) {
                InitManager.pendingInit = false
                // The listener is removed before init starts, so later activity starts do not
                // trigger init again.
                ActivityLifecycleTracker.lifecycleListeners.remove(this)
                InitManager.initAsync(onInitCallback, onErrorCallback)
            }
        } catch (t: Throwable) {
            DevLog.logW("InitManager Init onActivityStarted failed: ${t.stackTraceToString()}")
            // Follows InitManager's unknown-error path: it sets status 2, calls the error
            // callback, then reports onInitFailed with no extra data.
            InitManager.initStatus = 2
            val unknownError = ErrorUtils.getInitUnknownError()
            onErrorCallback?.invoke(unknownError)
            EventManager.reportErrorEvent("onInitFailed", unknownError, null)
        }
    }
}
