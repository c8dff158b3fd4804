/*
 * Top-level entry points backed by shared state. Banners live in BannerRegistry.banners keyed by
 * placement id, and interactive ads go through FullScreenManager with model 0. A blank id is
 * rejected up front: load and show send a failure to ListenerDispatcher, and readiness returns
 * false. showBanner and isBannerReady only see banners that loadBanner created, so loadBanner must
 * run first for a placement.
 */
package com.dorrezo.space.code

import android.view.View
import com.dorrezo.space.AdSize
import com.dorrezo.space.component.DorrezoWebFragment
import com.dorrezo.space.log.DevLog
import com.dorrezo.space.utils.ContextUtils
import com.dorrezo.space.utils.ErrorUtils

/**
 * DorrezoAds - 统一的广告管理入口
 */
fun loadBanner(placementId: String?, adSize: AdSize?) {
    if (placementId.isNullOrBlank()) {
        // log: loadBanner调用时placementId为空
        DevLog.logW("BannerManager: Cannot load banner with empty placement ID")
        ListenerDispatcher.notifyBannerLoadFailed(placementId, ErrorUtils.getLoadErrorWithMsg(placementId, "Empty placement ID"), null)
        return
    }

    // log: 发起banner加载
    DevLog.logD("BannerManager: Loading banner, placementId: $placementId, adSize: $adSize")
    
    try {
        // 直接使用 apply 在获取 banner 后链式设置属性
        BannerRegistry.banners.getOrPut(placementId) {
            // log: 新的banner实例并注册监听器
            DevLog.logD("BannerManager: Creating new banner instance: $placementId")
            BannerAdImpl(ContextUtils.getApplication(), placementId).apply {
                setAdListener(BannerRegistry.bannerListener)
            }
        }.apply {
            setAdSize(adSize)
            loadAd()
        }
    } catch (e: Throwable) {
        // log: 加载banner失败
        DevLog.logW("BannerManager: Failed to load banner: $placementId", e)
        // Any thrown error becomes a load failure that carries the exception message, with null
        // passed as the third argument.
        ListenerDispatcher.notifyBannerLoadFailed(placementId, ErrorUtils.getLoadErrorWithMsg(placementId, e.message), null)
    }
}

fun showBanner(placementId: String?): View? {
    if (placementId.isNullOrBlank()) {
        // log: showBanner调用时placementId为空
        DevLog.logW("BannerManager: Cannot show banner with empty placement ID")
        ListenerDispatcher.notifyBannerShowFailed(placementId, ErrorUtils.getShowErrorWithMsg(placementId, "Empty placement ID"), null)
        return null
    }

    // log: 展示banner
    DevLog.logD("BannerManager: Showing banner, placementId: $placementId")
    
    val ad: BannerAdImpl? = BannerRegistry.banners[placementId]
    // The only check here is whether the banner is in the registry; readiness is left to the
    // banner's own showAd.
    if (ad != null) {
        return ad.showAd()
    } else {
        // log: banner未加载，无法展示
        DevLog.logD("BannerManager: Banner not loaded: $placementId")
        ListenerDispatcher.notifyBannerShowFailed(placementId, ErrorUtils.getShowErrorWithMsg(placementId, "Not Ready"), null)
        return null
    }
}

/**
 * 检查指定placement的banner是否准备就绪
 * 
 * @param placementId 广告位ID
 * @return 如果banner已加载完成返回true，否则返回false
 */
fun isBannerReady(placementId: String?): Boolean {
    if (placementId.isNullOrBlank()) {
        // log: isBannerReady调用时placementId为空
        DevLog.logW("BannerManager: Cannot check banner ready with empty placement ID")
        return false
    }
    return try {
        val ad: BannerAdImpl? = BannerRegistry.banners[placementId]
        ad?.isReady ?: false
    } catch (e: Throwable) {
        // log: 检查banner准备状态失败
        DevLog.logW("BannerManager: Error checking banner ready: $placementId", e)
        false
    }
}

/**
 * 打开交互广告Activity
 * 
 * @param placementId 广告位ID
 */
fun openInteractive(placementId: String?, sid: String?) {
    // This always opens with model 0, so a placement whose config has another model fails with
    // "Model mismatch" in getValidAd.
    FullScreenManager.openFullScreen(placementId, sid, 0, "openInteractive", OpenErrorCallback.callback)
}

/**
 * 在Fragment中显示交互广告
 * 
 * @param placementId 广告位ID
 * @return DorrezoWebFragment实例，失败返回null
 */
fun showInFragment(placementId: String?, sid: String?): DorrezoWebFragment? {
    return FullScreenManager.showInFragment(placementId, sid, 0, "showInteractiveInFragment", ShowErrorCallback.callback)
}

/**
 * 检查交互广告是否准备就绪（FullScreenAd）
 * 
 * @param placementId 广告位ID
 * @return true表示广告已准备好，false表示未准备好
 */
fun isInteractiveReady(placementId: String): Boolean {
    // rewardAvailable is filled on the first call and reused afterwards. The try stores true, and
    // only if that assignment throws is false stored, after which every check returns false at
    // once.
    val rewardAvailable = RewardManager.rewardAvailable ?: try {
        RewardManager.rewardAvailable = true
        true
    } catch (e: Throwable) {
        // log: RewardManager初始化失败
        DevLog.logW("RewardManager ini failed: ${e.stackTraceToString()}")
        RewardManager.rewardAvailable = false
        false
    }
    if (!rewardAvailable) {
        return false
    }
    return FullScreenManager.isReady(placementId)
}

/**
 * The offer wall and GSpace readiness: the same module check and FullScreenManager.isReady path as
 * isInteractiveReady, for a placement id that is not empty.
 */
fun isOfferWallReady(placementId: String?): Boolean =
    !placementId.isNullOrEmpty() && RewardManager.INSTANCE.isRewardModuleAvailable() && FullScreenManager.isReady(placementId)

fun isGSpaceReady(placementId: String?): Boolean =
    !placementId.isNullOrEmpty() && RewardManager.INSTANCE.isRewardModuleAvailable() && FullScreenManager.isReady(placementId)

/**
 * Uses the same check and the same FullScreenManager.isReady path as isInteractiveReady, so both
 * give the same answer for a placement id.
 */
fun isRewardAdReady(placementId: String): Boolean {
    val rewardAvailable = RewardManager.rewardAvailable ?: try {
        RewardManager.rewardAvailable = true
        true
    } catch (e: Throwable) {
        // log: RewardManager初始化失败
        DevLog.logW("RewardManager ini failed: ${e.stackTraceToString()}")
        RewardManager.rewardAvailable = false
        false
    }
    if (!rewardAvailable) {
        return false
    }
    return FullScreenManager.isReady(placementId)
}
