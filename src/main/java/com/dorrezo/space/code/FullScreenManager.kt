/*
 * Keeps one full-screen ad per placement id and routes open, fragment-show and readiness requests
 * through it. Both public show paths wrap their work so that a thrown error becomes a show-unknown
 * error passed to the caller's callback. The impl methods report the event and then call
 * getValidAd, which either returns the cached ad or checks the placement config and builds a new
 * ad through createAd. Validation failures inside getValidAd go to ListenerDispatcher, not to
 * onOpenError. Later calls for the same id reuse the cached instance.
 */
package com.dorrezo.space.code

import com.dorrezo.space.ApiMngr
import com.dorrezo.space.DorrezoError
import com.dorrezo.space.component.DorrezoWebFragment
import com.dorrezo.space.core.EventManager
import com.dorrezo.space.fullscreen.FullScreenAd
import com.dorrezo.space.interstitial.InterstitialAd
import com.dorrezo.space.log.DevLog
import com.dorrezo.space.reward.api.ow.OwAd
import com.dorrezo.space.reward.api.uc.UcAd
import com.dorrezo.space.utils.ErrorUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * 全屏广告管理器
 * 
 * 按placementId缓存全屏广告实例，负责广告的创建、校验和显示。
 */
object FullScreenManager {
    
    // 广告实例缓存 - 根据placementId缓存广告实例
    @JvmField
    val adCache = ConcurrentHashMap<String, FullScreenAd>()

    /**
     * 检查广告是否准备就绪
     * 
     * 已有实例时取其就绪状态，否则根据广告位是否需要预加载判断。
     * 
     * @param pid 广告位ID
     */
    fun isReady(pid: String): Boolean {
        // Readiness comes from the cached ad when there is one. Otherwise a known placement counts
        // as ready only when it is not marked for preload, and an unknown placement or any thrown
        // error gives false.
        return try {
            val ad = adCache[pid]
            if (ad != null) {
                return ad.isAdReady()
            }
            val placement = ApiMngr.getPlacement(pid)
            if (placement == null) {
                // log: 广告位配置为null
                DevLog.logD("FullScreenManager: placement $pid is null")
                return false
            }
            return !placement.isPreLoad
        } catch (e: Throwable) {
            // log: 检查广告准备状态失败
            DevLog.logW("call isReady failed: ${e.stackTraceToString()}")
            false
        }
    }

    fun openFullScreen(
        pid: String?,
        sid: String?,
        model: Int,
        eventName: String,
        onOpenError: (String?, DorrezoError) -> Unit,
    ) {
        // Any failure, including one thrown by an ad's showAd, becomes a show-unknown error
        // delivered through onOpenError instead of propagating.
        try {
            openFullScreenImpl(pid, sid, model, eventName, onOpenError)
        } catch (e: Throwable) {
            // log: 打开全屏广告失败
            DevLog.logW("FullScreenManager:  open FullScreenAd failed, ${e.stackTraceToString()}")
            onOpenError(pid, ErrorUtils.getShowUnknownError(pid))
        }
    }

    private fun openFullScreenImpl(
        pid: String?,
        sid: String?,
        model: Int,
        eventName: String,
        onOpenError: (String?, DorrezoError) -> Unit,
    ) {
        val fullScreenAd: FullScreenAd? = adCache[pid]
        // A cached ad that is resumed is treated as already on screen, so a second open gets an
        // already-show error and no event is reported.
        if (fullScreenAd != null && fullScreenAd.isResumed()) {
            // log: 重复调用展示失败
            DevLog.logD("FullScreenManager:  open FullScreenAd failed, placement $pid already opened")
            onOpenError(pid, ErrorUtils.getAlreadyShowError(pid))
            return
        }
        // log: 准备加载广告
        EventManager.reportEvent(pid, eventName)
        DevLog.logD("FullScreenManager:  show FullScreenAd, placementId: $pid, model: $model")
        val targetAd = getValidAd(pid, model)
        // Mode 0 asks the ad to show itself. A null from getValidAd means the failure was already
        // dispatched.
        targetAd?.showAd(0, sid)
    }

    fun showInFragment(
        pid: String?,
        sid: String?,
        model: Int,
        eventName: String,
        onOpenError: (String?, DorrezoError) -> Unit,
    ): DorrezoWebFragment? {
        return try {
            showInFragmentImpl(pid, sid, model, eventName, onOpenError)
        } catch (e: Throwable) {
            // log: 打开全屏广告失败
            DevLog.logW("open FullScreenAd failed, ${e.stackTraceToString()}")
            onOpenError(pid, ErrorUtils.getShowUnknownError(pid))
            null
        }
    }

    private fun showInFragmentImpl(
        pid: String?,
        sid: String?,
        model: Int,
        eventName: String,
        @Suppress("UNUSED_PARAMETER") onOpenError: (String?, DorrezoError) -> Unit,
    ): DorrezoWebFragment? {
        EventManager.reportEvent(pid, eventName)
        // log: 准备加载（fragment模式）
        DevLog.logD("FullScreenManager: show FullScreenAd in fragment, placementId: $pid")
        val targetAd = getValidAd(pid, model)
        // Mode 1 asks for a fragment instead, and the result is cast to DorrezoWebFragment. Null
        // comes back when no valid ad was found.
        return targetAd?.showAd(1, sid) as DorrezoWebFragment?
    }

    private fun getValidAd(pid: String?, model: Int): FullScreenAd? {
        if (pid == null || pid.isEmpty()) {
            val errorMsg = String.format("Get placement %1s empty", pid)
            ListenerDispatcher.notifyOpenFailed(pid, model, ErrorUtils.getShowErrorWithMsg(pid, errorMsg))
            return null
        }
        val cachedAd = adCache[pid]
        if (cachedAd != null) {
            // The cached ad must match the requested model. For example, an id first opened as
            // model 1 and then requested with model 0 fails with "Model mismatch" and the ad type
            // is not swapped.
            if (cachedAd.model != model) {
                ListenerDispatcher.notifyOpenFailed(pid, model, ErrorUtils.getShowErrorWithMsg(pid, "Model mismatch"))
                return null
            }
            return cachedAd
        }
        try {
            // 校验配置
            val placement = ApiMngr.getPlacement(pid)
            if (placement == null) {
                ListenerDispatcher.notifyOpenFailed(pid, model, ErrorUtils.getShowErrorWithMsg(pid, "Placement not exist"))
                return null
            }
            // Before anything is created, the caller's model must equal the placement config's
            // model, so the type built in createAd agrees with the config.
            if (model != placement.model) {
                ListenerDispatcher.notifyOpenFailed(pid, model, ErrorUtils.getShowErrorWithMsg(pid, "Model mismatch"))
                return null
            }
            return createAd(pid, model)
        } catch (e: Throwable) {
            ListenerDispatcher.notifyOpenFailed(pid, model, ErrorUtils.getShowUnknownError(pid))
            return null
        }
    }

    fun createAd(placementId: String?, model: Int): FullScreenAd? {
        if (placementId.isNullOrEmpty()) {
            return null
        }
        // log: 准备加载新广告
        DevLog.logD("FullScreenManager:  createFullScreenAd, placementId: $placementId")
        // Returns the cached instance when there is one, even if the model argument differs.
        val existing = adCache[placementId]
        if (existing != null) {
            return existing
        }
        // 根据model选择创建的广告类型
        val ad = when (model) {
            0 -> InterstitialAd(placementId)
            1 -> OwAd(placementId)
            2 -> UcAd(placementId)
            else -> InterstitialAd(placementId)
        }
        // The ad is cached first and then given a FullScreenCallback that carries the model it was
        // built for.
        adCache[placementId] = ad
        ad.setCallback(FullScreenCallback(model, ad))

        return ad
    }
}
