/*
 * Load and show caps of placements, kept in the SDK's "DorrezoInfo" preferences. A placement's
 * record holds its last load time and the times of its shows; fc shows within fu hours (or ever,
 * when fu is 0) cap it. A show is an impression: a full-screen show (recordCap) and a banner's
 * impression (recordImpression) both count towards the cap and towards the impression count that
 * goes with each load request.
 */
package com.dorrezo.space.code

import android.content.Context
import com.dorrezo.space.model.Placement
import com.dorrezo.space.utils.ContextUtils
import org.json.JSONArray
import org.json.JSONObject

object CapChecker {
    class CapRecord(var lastLoadTime: Long = 0, val shows: MutableList<Long> = mutableListOf())

    private fun prefs() = ContextUtils.getApplication().getSharedPreferences("DorrezoInfo", Context.MODE_PRIVATE)

    @JvmStatic
    fun getRecord(id: String?): CapRecord {
        val json = JSONObject(prefs().getString("cap_$id", null) ?: return CapRecord())
        val shows = json.optJSONArray("shows") ?: JSONArray()
        return CapRecord(json.optLong("load"), MutableList(shows.length()) { shows.getLong(it) })
    }

    @JvmStatic
    fun saveRecord(id: String?, record: CapRecord) {
        val json = JSONObject().put("load", record.lastLoadTime).put("shows", JSONArray(record.shows))
        prefs().edit().putString("cap_$id", json.toString()).apply()
    }

    /** True when the placement was shown fc times within the last fu hours. */
    @JvmStatic
    fun isShowCapped(placement: Placement?): Boolean {
        if (placement == null || placement.fc <= 0) return false
        val since = if (placement.fu > 0) System.currentTimeMillis() - placement.fu * 3_600_000L else 0L
        return getRecord(placement.id).shows.count { it >= since } >= placement.fc
    }

    @JvmStatic
    fun isCapped(placement: Placement?): Boolean = isShowCapped(placement)

    /** Counts one show of the placement towards its cap and as an impression. */
    @JvmStatic
    fun recordCap(placement: Placement?) {
        val id = placement?.id ?: return
        saveRecord(id, getRecord(id).apply { shows.add(System.currentTimeMillis()) })
        prefs().edit().putInt("impr_$id", getImpressionCount(id) + 1).apply()
    }

    @JvmStatic
    fun recordImpression(placement: Placement?) = recordCap(placement)

    @JvmStatic
    fun getImpressionCount(id: String?): Int = prefs().getInt("impr_$id", 0)
}
