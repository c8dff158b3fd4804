/*
 * Wraps an ad core in a transparent FrameLayout and forwards every call to it. The core is created
 * lazily on first use, with the banner size preset. show places the view the core returns inside
 * this layout, and destroy clears the children and releases the core on the main thread.
 */
package com.dorrezo.space.banner

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import com.dorrezo.space.code.BannerAdImpl
import com.dorrezo.space.log.DevLog
import com.dorrezo.space.utils.runOnMainThread

open class BannerAd(private val context: Context, val placementId: String?) :
    FrameLayout(context) {

    init {
        // 默认设置透明背景
        super.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * An overridable factory that runs only when adCore is first touched, so a subclass override
     * is never called during construction.
     */
    open fun createAdCore(): BannerAdAPI {
        return BannerAdImpl(context, placementId)
    }

    private val adCore: BannerAdAPI by lazy {
        val core = createAdCore()
        // This is only the preset size; a later setAdSize call replaces it.
        core.adSize = com.dorrezo.space.AdSize.BANNER
        core
    }

    fun destroy() {
        runOnMainThread {
            try {
                // Views are removed before the core is destroyed; if adCore was never used, the
                // next line creates it only to destroy it.
                removeAllViews()
                adCore.destroy()
            } catch (throwable: Throwable) {
                DevLog.logW("BannerAd destroy failed, placementId: ${placementId}, error: ${throwable.stackTraceToString()}")
            }
        }
    }

    fun setAdListener(listener: BannerAdListener?) {
        adCore.setAdListener(listener)
    }

    fun getAdListener(): BannerAdListener? = adCore.getAdListener()

    fun setAdSize(adSize: com.dorrezo.space.AdSize?) {
        adCore.setAdSize(adSize)
    }

    fun getAdSize(): com.dorrezo.space.AdSize? = adCore.getAdSize()

    val isReady get() = adCore.isReady()

    fun load() {
        adCore.loadAd()
    }

    /**
     * 展示广告横幅的方法。
     * 该方法会尝试从广告核心获取要展示的视图，若视图不为空，则将其添加到当前布局中。
     * 同时捕获可能出现的异常，并记录错误信息日志。
     *
     * @return 若成功展示广告横幅，返回当前实例的引用；若展示失败，返回 null。
     */
    fun show(): View? {
        try {
            // When the core returns a null view, the layout stays unchanged and the method falls
            // through to return null.
            adCore.showAd()?.let { view ->
                addView(view)
                return this
            }
        } catch (throwable: Throwable) {
            DevLog.logW("BannerAd show failed, placementId: ${placementId}, error: ${throwable.stackTraceToString()}")
        }
        return null
    }
}
