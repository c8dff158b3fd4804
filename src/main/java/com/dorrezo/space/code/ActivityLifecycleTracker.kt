/*
 * Counts started activities to decide when the app enters or leaves the foreground, and keeps a
 * soft reference to the most recently created, started or resumed activity. On start and stop,
 * foreground listeners are notified before lifecycle listeners. Copy-on-write collections let
 * listeners be added or removed while a dispatch is iterating.
 */
package com.dorrezo.space.code

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.dorrezo.space.log.DevLog
import java.lang.ref.SoftReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Tracks started activities to report foreground/background transitions
 * and forwards lifecycle events to registered listeners.
 */
object ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {

    /**
     * Keys from activityKey for activities that have started and not yet stopped.
     */
    val startedActivities = CopyOnWriteArraySet<String>()
    /**
     * Soft, so the tracker alone does not keep an activity from being collected;
     * getCurrentActivity may return null.
     */
    var currentActivity: SoftReference<Activity?>? = null
    /**
     * False until the first onActivityStopped finishes, so foreground and background events before
     * then pass false and all later ones pass true.
     */
    var hasStopped = false
    val foregroundListeners = CopyOnWriteArrayList<ForegroundListener>()
    val lifecycleListeners = CopyOnWriteArrayList<ActivityLifecycleListener>()

    fun getCurrentActivity(): Activity? = currentActivity?.get()

    /**
     * The identity hash separates two live instances of the same activity class, so each is
     * counted on its own.
     */
    fun activityKey(activity: Activity): String {
        return activity.javaClass.name + "@" + System.identityHashCode(activity)
    }

    fun dispatchForeground(activity: Activity, isForeground: Boolean) {
        DevLog.logD("LifeCycleManager postStatus isForeground:$isForeground, Activity: $activity")
        if (foregroundListeners.isEmpty()) return
        foregroundListeners.forEach {
            if (isForeground) {
                it.onForeground(activity, hasStopped)
            } else {
                it.onBackground(activity, hasStopped)
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        DevLog.logD("LifeCycleManager onActivityCreated: ${activityKey(activity)}")
        currentActivity = SoftReference(activity)
        activity.referrer
        lifecycleListeners.forEach {
            it.onActivityCreated(activity, savedInstanceState)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        lifecycleListeners.forEach {
            it.onActivityDestroyed(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        lifecycleListeners.forEach {
            it.onActivityPaused(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = SoftReference(activity)
        lifecycleListeners.forEach {
            it.onActivityResumed(activity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // Do nothing
    }

    override fun onActivityStarted(activity: Activity) {
        DevLog.logD("LifeCycleManager onActivityStarted: ${activityKey(activity)}")
        currentActivity = SoftReference(activity)
        startedActivities.add(activityKey(activity))
        // Only the step from zero to one started activity counts as entering the foreground;
        // another activity starting on top does not.
        if (startedActivities.size == 1) {
            dispatchForeground(activity, true)
        }
        lifecycleListeners.forEach {
            it.onActivityStarted(activity)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        DevLog.logD("LifeCycleManager onActivityStopped: ${activityKey(activity)}")
        startedActivities.remove(activityKey(activity))
        // Background is reported only when the last started activity stops: if A starts B and then
        // A stops, the set still holds B and no event fires.
        if (startedActivities.isEmpty()) {
            dispatchForeground(activity, false)
        }
        lifecycleListeners.forEach {
            it.onActivityStopped(activity)
        }
        // Set after dispatching, so the first background event still passes false.
        hasStopped = true
    }

    interface ForegroundListener {
        fun onForeground(activity: Activity, hasStopStatus: Boolean)
        fun onBackground(activity: Activity, hasStopStatus: Boolean)
    }

    interface ActivityLifecycleListener {
        fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?)
        fun onActivityDestroyed(activity: Activity)
        fun onActivityPaused(activity: Activity)
        fun onActivityResumed(activity: Activity)
        fun onActivityStarted(activity: Activity)
        fun onActivityStopped(activity: Activity)
    }
}
