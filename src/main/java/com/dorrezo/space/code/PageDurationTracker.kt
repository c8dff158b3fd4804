/*
 * Measures how long an ad page was on screen. The presenter opens a TimeRange per placement id in
 * activeSessions when it resumes; onPause closes it and adds its length to the placement's total,
 * and reportDuration sends that total as a "playTime" event with its "duration" in milliseconds
 * and clears it.
 */
package com.dorrezo.space.code

import android.os.SystemClock
import com.dorrezo.space.core.EventManager
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object PageDurationTracker {
    val activeSessions = ConcurrentHashMap<String, TimeRange>()
    private val durations = ConcurrentHashMap<String, Long>()

    fun onPause(pid: String) {
        val range = activeSessions[pid] ?: return
        range.end = SystemClock.elapsedRealtime()
        durations[pid] = (durations[pid] ?: 0L) + (range.end - range.start)
    }

    fun reportDuration(pid: String) {
        val duration = durations.remove(pid) ?: return
        EventManager.reportEventWithData(pid, "playTime", JSONObject().put("duration", duration))
    }
}
