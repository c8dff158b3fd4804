/*
 * A banner that decides which full-screen ad class backs its placement. createFullScreenAd reads
 * the placement held by AbsBanner and maps its model to an ad type, and returns null when no
 * placement is set.
 */
package com.dorrezo.space.code

import android.content.Context
import com.dorrezo.space.banner.AbsBanner
import com.dorrezo.space.fullscreen.FullScreenAd
import com.dorrezo.space.interstitial.InterstitialAd
import com.dorrezo.space.log.DevLog
import com.dorrezo.space.reward.api.ow.OwAd
import com.dorrezo.space.reward.api.uc.UcAd

/**
 * BannerAdImpl - Banner广告实现类
 */
class BannerAdImpl(
    ctx: Context,
    pid: String?
) : AbsBanner(ctx, pid) {
    // 日志标签
    val logTag = "AdViewImp ${hashCode()}: "
    
    /**
     * 创建全屏广告实例
     * 
     * 根据广告位配置的model类型，创建对应的广告实例：
     * - model=0或默认: InterstitialAd（插页广告）
     * - model=1: OwAd（Ow广告）
     * - model=2: UcAd（UC广告）
     * 
     * @return 创建的广告实例，placement为null时返回null
     */
    override fun createFullScreenAd(): FullScreenAd? {
        val placement = getPlacement() ?: return null
        DevLog.logD("$logTag createFullScreenAd, placementId: $pid, model: ${placement.model}")
        // Model 0 and any unknown value build an InterstitialAd, 1 builds an OwAd and 2 a UcAd, so
        // model 7 still yields an InterstitialAd for the placement id.
        return when (placement.model) {
            0 -> InterstitialAd(placement.id!!)
            1 -> OwAd(placement.id!!)
            2 -> UcAd(placement.id!!)
            else -> InterstitialAd(placement.id!!)
        }
    }
}
