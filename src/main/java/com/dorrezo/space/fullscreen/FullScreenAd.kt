/*
 * Public face of one full-screen ad placement, identified by pid, built over a lazily created
 * FullScreenAdCore whose presenter holds the placement and its web controller. A typical order is
 * loadAd or loadPlacement, then showAd. showAd checks the placement and the show cap, records the
 * cap, readies the controller, and then opens a web activity or creates a fragment. The setters go
 * through getOrCreateController, so they work before a show. Failures go to the core's listener or
 * are printed rather than thrown, and destroy hands controller teardown to the main thread.
 */
package com.dorrezo.space.fullscreen

import com.dorrezo.space.AdSize
import com.dorrezo.space.DorrezoError
import com.dorrezo.space.code.AdLoadedHandler
import com.dorrezo.space.code.AdResult
import com.dorrezo.space.code.CapChecker
import com.dorrezo.space.code.ControllerDestroyer
import com.dorrezo.space.code.FullScreenAdCore
import com.dorrezo.space.code.LoadBlankAction
import com.dorrezo.space.code.PlacementCallback
import com.dorrezo.space.component.DorrezoWebFragment
import com.dorrezo.space.log.DevLog
import com.dorrezo.space.model.Placement
import com.dorrezo.space.utils.ContextUtils
import com.dorrezo.space.utils.ErrorUtils
import com.dorrezo.space.utils.runOnMainThread
import java.io.Serializable

abstract class FullScreenAd(private val pid: String) {

    /**
     * Created on first use with this ad as the core's callback, so the application context must be
     * available by then.
     */
    private val fullScreenAdCore by lazy {
        FullScreenAdCore(ContextUtils.getApplication(), pid).apply {
            callback = FullScreenCoreCallback(this@FullScreenAd)
        }
    }

    abstract val model: Int

    /**
     * Returns a DorrezoWebFragment only for SHOW_WEB_FRAGMENT. Every other path, including
     * failures, returns null. Any other adShowWay value passes all the checks and records the cap
     * but shows nothing.
     */
    @JvmOverloads
    open fun showAd(
        adShowWay: Int = SHOW_WEB_ACTIVITY, sessionId: String? = null, autoReport: Boolean = true
    ): Any? {
        var adFragment: DorrezoWebFragment? = null
        val presenter = fullScreenAdCore.presenter
        val listener = fullScreenAdCore.listener.value
        try {
            // A non-null error from checkPlacement ends the call before any click report or cap
            // change.
            ErrorUtils.checkPlacement(presenter.placementId, presenter.getPlacement())?.run {
                listener.onFailed(this)
                return adFragment
            }
            // With autoReport false, the click is not reported and the cap is not recorded, so the
            // caller owns both.
            if (autoReport) {
                presenter.reportClick()
            }
            // The cap check comes after the click report but before recording, so a capped show
            // still counts as a click but does not add to the cap.
            if (CapChecker.isCapped(presenter.getPlacement())) {
                val showCapError = ErrorUtils.getShowCapError(presenter.placementId)!!
                listener.onFailed(showCapError)
                DevLog.logW("showAd placementId error: ${presenter.placementId}, error: $showCapError")
                return adFragment
            }
            if (autoReport) {
                CapChecker.recordCap(presenter.getPlacement())
            }
            presenter.getOrCreateController()
            presenter.controller?.let { controller ->
                controller.reporter = listener
                controller.sessionId = sessionId
            }
            when (adShowWay) {
                SHOW_WEB_ACTIVITY -> presenter.openWebActivity()
                SHOW_WEB_FRAGMENT -> adFragment = presenter.createFragment()
            }
        } catch (t: Throwable) {
            // Any exception, including one thrown from a listener call, becomes a show error
            // carrying the exception message.
            t.printStackTrace()
            listener.onFailed(ErrorUtils.getShowErrorWithMsg(presenter.placementId, t.message)!!)
        }
        return adFragment
    }

    fun loadAd(onAdLoaded: () -> Unit, onLoadFail: (DorrezoError) -> Unit) {
        fullScreenAdCore.loader.value.let { adLoader ->
            adLoader.loadAd(AdLoadedHandler(fullScreenAdCore, onAdLoaded), onLoadFail)
        }
    }

    /**
     * size is used only when AdSize.isValidAdSize accepts it, and otherwise adSize becomes an
     * empty string. The result becomes the controller campaign only if it is an AdResult; anything
     * else sets the campaign to null.
     */
    fun setDisplayInfo(size: AdSize? = null, result: Serializable? = null) {
        var adResult = result
        fullScreenAdCore.presenter.let { presenter ->
            // An already loaded result takes precedence over the one passed in
            if (fullScreenAdCore.loadedAd != null) {
                adResult = fullScreenAdCore.loadedAd
            }
            presenter.runCatching {
                getOrCreateController()?.apply {
                    val adSize = if (AdSize.isValidAdSize(size)) size!!.format() else ""
                    this.campaign = adResult as? AdResult
                    this.adSize = adSize
                }
            }.onFailure { it.printStackTrace() }
        }
    }

    fun loadBlank() {
        // Does nothing unless the controller exists and has a placement. The work then runs on the
        // main thread.
        val controller = fullScreenAdCore.presenter.getOrCreateController()
        if (controller != null && controller.getPlacement() != null) {
            runOnMainThread(LoadBlankAction(controller))
        }
    }

    fun loadPlacement() {
        val presenter = fullScreenAdCore.presenter
        presenter.runCatching {
            getOrCreateController()?.apply {
                // retryOnError copies the flag that setLoadRetry stores in loadRetry.
                this.retryOnError = presenter.loadRetry
                this.loadPlacement()
            }
        }.onFailure { it.printStackTrace() }
    }

    fun setLoadRetry(loadRetry: Boolean) {
        fullScreenAdCore.presenter.apply { this.loadRetry = loadRetry }
    }

    fun setWebControllerCallback(onAdLoaded: () -> Unit, onLoadFail: (DorrezoError) -> Unit) {
        val presenter = fullScreenAdCore.presenter
        // Installs the two lambdas as the controller's page listener, separate from the handler
        // that loadAd builds.
        val placementCallback = PlacementCallback(onAdLoaded, onLoadFail)
        presenter.getOrCreateController()?.pageListener = placementCallback
    }

    fun getControllerId(): String? {
        return fullScreenAdCore.presenter.controller?.getCacheKey()
    }

    fun isResumed(): Boolean {
        return fullScreenAdCore.isShowing
    }

    fun getPlacement(): Placement {
        return fullScreenAdCore.getPlacement()
    }

    open fun onAdClose() {
        mCallback?.onAdClose(pid)
    }

    fun isAdReady(): Boolean {
        // Readiness is whatever shouldPreLoad reports on the presenter.
        return fullScreenAdCore.presenter.shouldPreLoad()
    }

    open fun destroy() {
        fullScreenAdCore.let {
            // The loaded result is cleared at once. Controller teardown is queued for the main
            // thread, so only the scheduling can fail here.
            it.loadedAd = null
            val presenter = it.presenter
            try {
                DevLog.logD("FullScreenAdPresenter destroy, placementId: ${presenter.placementId}")
                runOnMainThread(ControllerDestroyer(presenter))
            } catch (e: Throwable) {
                DevLog.logW("call destroyIcon failed: ${presenter.placementId}, failed: ${e.stackTraceToString()}")
            }
        }
    }

    fun setCallback(callback: FullScreenAdCallback?) {
        mCallback = callback
    }

    companion object {
        private const val SHOW_WEB_ACTIVITY = 0
        private const val SHOW_WEB_FRAGMENT = 1
    }

    /**
     * Set through setCallback. onAdClose passes pid to it and does nothing while it is null.
     */
    internal var mCallback: FullScreenAdCallback? = null
}
