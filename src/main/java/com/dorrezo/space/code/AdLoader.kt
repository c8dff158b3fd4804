/*
 * Loads an ad for one placement. loadAd checks the load cap and the show cap on the caller's
 * thread; if neither applies, loadAdAsync runs loadAdInternal on the shared executor.
 * loadAdInternal posts the load request, validates the response, builds an AdResult from its ids,
 * attaches the response to the placement and records the load time that the next load-cap check
 * reads. Cap errors reach onFailed on the caller's thread; network results reach the callbacks on
 * an executor thread.
 */
package com.dorrezo.space.code

import com.dorrezo.space.AdSize
import com.dorrezo.space.DorrezoError
import com.dorrezo.space.log.DevLog
import com.dorrezo.space.utils.ApiClient
import com.dorrezo.space.utils.ErrorUtils
import com.dorrezo.space.utils.ExecutorManager
import org.json.JSONObject

class AdLoader(
    val placementId: String,
    val adSize: AdSize?,
) {

    /**
     * 加载广告
     * @param onSuccess 成功回调
     * @param onFailed 失败回调
     */
    fun loadAd(
        onSuccess: (AdResult?) -> Unit,
        onFailed: (DorrezoError) -> Unit
    ) {
        val placement = PlacementStore.getPlacement(placementId)
        val isLoadCAP = try {
            val record = CapChecker.getRecord(placement.id)
            // fi is in seconds; when nonzero, loading is refused until fi seconds have passed
            // since the recorded load, e.g. fi=30 with the last load 12 s ago gives 12 < 30, so it
            // is capped. Any error reading the record counts as not capped.
            placement.fi != 0 && ((System.currentTimeMillis() - record.lastLoadTime) / 1000) < placement.fi
        } catch (t: Throwable) {
            DevLog.logE("x" + " isLoadCAP error: ${t.message}")
            false
        }
        // The load cap is checked before the show cap, so the load-cap error wins when both apply.
        val error = if (isLoadCAP) {
            ErrorUtils.getLoadCapError(placement.id)
        } else if (CapChecker.isShowCapped(placement)) {
            ErrorUtils.getShowCapError(placement.id)
        } else {
            null
        }
        if (error != null) {
            onFailed(error)
            return
        }
        loadAdAsync(onSuccess, onFailed)
    }

    companion object {
        fun loadAdInternal(
            self: AdLoader,
            traceElements: Array<StackTraceElement>?,
            onFailed: (DorrezoError) -> Unit,
            onSuccess: (AdResult?) -> Unit,
        ) {
            try {
                // The size is adjusted before it is sent with the request.
                self.adSize?.resize()
                val pl = PlacementStore.getPlacement(self.placementId)
                val crsId = PlacementStore.getFirstCrsId(pl)
                // traceElements is null when tracking is off.
                val callerName = CallerFormatter.format(traceElements)
                val resp = ApiClient.postAdLoad(self.placementId, self.adSize, crsId, callerName)
                DevLog.logD("BaseAdLoader loadAdInternal response: ${resp?.stringResponse}")
                val error = ErrorUtils.checkLoadResponse(
                    self.placementId,
                    resp,
                    "${self.placementId} request ads"
                )
                // checkLoadResponse returns null when the response is accepted.
                if (error != null) {
                    onFailed(error)
                    return
                }
                var campaign: AdResult? = null
                resp?.stringResponse.let {
                    if (!it.isNullOrEmpty()) {
                        val json = JSONObject(it)
                        val tid = json.optInt("tid")
                        val ptid = json.optInt("ptid")
                        // A campaign exists only if tid or ptid is positive, e.g. tid=0 and ptid=5
                        // gives AdResult(0, 5, cids); otherwise onSuccess still runs with null.
                        if (tid > 0 || ptid > 0) {
                            val cids = json.optString("cids")
                            campaign = AdResult(tid, ptid, cids)
                        }
                    }
                }
                DevLog.logD("BaseAdLoader loadAdInternal campaign: $campaign")
                // The response is attached to the placement even when no campaign was built.
                PlacementStore.addPcrToPlacement(pl, resp)
                val plId = pl?.id
                try {
                    val record = CapChecker.getRecord(plId)
                    // The load time is stamped only after an accepted response, so rejected or
                    // failed requests never open a new load-cap window; a failure here is only
                    // logged and does not stop onSuccess.
                    record.lastLoadTime = System.currentTimeMillis()
                    CapChecker.saveRecord(plId, record)
                } catch (t: Throwable) {
                    DevLog.logE("x load error: ${t.message}")
                }
                onSuccess(campaign)
            } catch (t: Throwable) {
                DevLog.logW(
                    StringBuilder("BaseAdLoader loadAdInternal failed: ").append(t.stackTraceToString())
                        .toString()
                )
                // Any exception during the request or parsing is reported as an unknown load error
                // for this placement.
                onFailed(ErrorUtils.getLoadUnknownError(self.placementId)!!)
            }
        }
    }

    fun loadAdAsync(
        onSuccess: (AdResult?) -> Unit,
        onFailed: (DorrezoError) -> Unit,
    ) {
        // The stack is captured here on the calling thread; inside the executor task it would show
        // only the pool thread.
        val traceElements = if (IdStorage.trackingEnabled) {
            Thread.currentThread().stackTrace
        } else {
            null
        }
        // 在线程池中执行加载
        ExecutorManager.getInstance().execute {
            loadAdInternal(
                this,
                traceElements,
                onFailed,
                onSuccess
            )
        }
    }
}
