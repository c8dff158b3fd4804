/*
 * Drives one banner placement from load to show. loadAd checks that the placement has a template,
 * fetches a campaign through the lazily built AdLoader, then on the UI thread hands the
 * campaign and size to a BannerAd controller. That controller's listener feeds success, failure
 * and clicks back into the presenter. Every state change goes through setAdState, where Ready and
 * LoadFailed report an event and notify the listener on the main thread. showAd returns the
 * controller's web view only from Ready and when not capped, and destroy resets state before
 * tearing the controller down on the UI thread.
 */
package com.dorrezo.space.code

import android.content.Context
import android.view.ViewGroup
import android.view.View
import com.dorrezo.space.AdSize
import com.dorrezo.space.DorrezoError
import com.dorrezo.space.api.AdState
import com.dorrezo.space.banner.BannerAdListener
import com.dorrezo.space.core.EventManager
import com.dorrezo.space.fullscreen.FullScreenAd
import com.dorrezo.space.log.DevLog
import com.dorrezo.space.log.SLog
import com.dorrezo.space.utils.ContextUtils
import com.dorrezo.space.utils.ErrorUtils
import com.dorrezo.space.utils.ThreadUtils
import com.dorrezo.space.utils.runOnMainThread
import com.dorrezo.space.web.BaseWebView
import org.json.JSONObject

internal abstract class BannerAdPresenter(
    val context: Context?, 
    val pid: String?
) : PlacementHolder(pid) {
    private var mAdListener: BannerAdListener? = null
    private var mAdSize: AdSize? = null
    private var adState: AdState = AdState.Initial

    /**
     * Built on first need by getBannerController and reused across loads. It is set back to null
     * only by destroy, so the next load builds a fresh controller.
     */
    private var mIconController: BannerAd? = null
    /**
     * Set when the loader succeeds and cleared by reset. innerShowed reads it for tid/ptid, and
     * full-screen clicks read it as well.
     */
    private var currentCampaign: AdResult? = null
    private var mControllerId: String? = null
    
    /**
     * super.hashCode() tells presenter instances apart in the logs.
     */
    val TAG: String = "BannerCore ${super.hashCode()}: "

    val adSize: AdSize?
        get() = mAdSize

    val adListener: BannerAdListener?
        get() = mAdListener

    val campaign: AdResult?
        get() = currentCampaign

    /**
     * Created at most once. If createFullScreenAd returns null, it stays null for the life of this
     * presenter.
     */
    private val mFullScreenAd: FullScreenAd? by lazy {
        createFullScreenAd()?.apply {
            setCallback(BannerAdCallback(this@BannerAdPresenter, this))
        }
    }

    /**
     * Captures mAdSize at first access, so a later setAdSize does not change the size the loader
     * uses.
     */
    private val mAdLoader: AdLoader by lazy {
        AdLoader(pid!!, mAdSize)
    }

    abstract fun createFullScreenAd(): FullScreenAd?

    val fullScreenAd: FullScreenAd?
        get() = mFullScreenAd

    fun isReady(): Boolean {
        return adState is AdState.Ready
    }

    /**
     * Returns null without a pid. Otherwise the listener routes page events into the presenter's
     * load and click handling.
     */
    private fun getBannerController(context: Context): BannerAd? {
        if (mIconController == null) {
            pid ?: return null
            mIconController = BannerAd(context, pid).apply {
                this.pageListener = object : AdEventListener {
                    override fun onLoadSuccess() {
                        innerLoadSuccess()
                    }

                    override fun onLoadFailed(error: DorrezoError?) {
                        innerLoadFailed(error)
                    }

                    override fun onClicked(url: String?) {
                        innerClicked()
                    }

                    // A full-screen click counts as an ordinary click. It then shows the
                    // full-screen ad with the current size and campaign.
                    override fun onFullScreenClicked() {
                        innerClicked()
                        mFullScreenAd?.setDisplayInfo(mAdSize, currentCampaign)
                        mFullScreenAd?.showAd(0, null, false)
                    }
                }
            }
        }
        return mIconController
    }

    /**
     * Single entry point for state changes, so every transition is logged and Ready/LoadFailed
     * side effects always run.
     */
    private fun setAdState(newState: AdState) {
        val oldState = adState
        adState = newState
        DevLog.logD("$TAG state changed: $oldState -> $newState")
        
        handleStateChange(newState)
    }

    private fun handleStateChange(newState: AdState) {
        when(newState) {
            is AdState.Ready -> {
                EventManager.reportEvent(pid, "onBannerReady")
                // Callbacks go out only when a listener is set. The event report is sent either
                // way.
                mAdListener?.let { runOnMainThread(ReadyCallback(it, this@BannerAdPresenter)) }
            }
            is AdState.LoadFailed -> {
                EventManager.reportErrorEvent(pid, "onBannerLoadFailed", newState.error)
                mAdListener?.let { runOnMainThread(LoadFailedCallback(it, this@BannerAdPresenter, newState)) }
            }
            else -> {}
        }
    }

    private fun innerLoadSuccess() {
        this.setAdState(AdState.Ready)
    }

    private fun innerLoadFailed(error: DorrezoError?) {
        // A null error becomes a generic unknown load error, so LoadFailed always carries one.
        val dorrezoError = error ?: ErrorUtils.getLoadUnknownError(pid)
        this.setAdState(AdState.LoadFailed(dorrezoError))
    }

    private fun innerClicked() {
        mAdListener?.let { runOnMainThread(ClickCallback(it, this@BannerAdPresenter)) }
    }

    fun setAdSize(adSize: AdSize?) {
        mAdSize = adSize
    }

    fun <T : BannerAdListener?> setAdListener(adListener: T) {
        mAdListener = adListener
    }

    fun loadAd() {
        // Only Loading blocks a second call. Calls from Ready or Showing go on.
        if (adState == AdState.Loading) {
            SLog.logW("Banner $pid is loading, please try later")
            return
        }
        
        // Failures while reporting are only logged, so they never stop the load. Sizes that fail
        // isValidAdSize are not reported.
        runCatching {
            mAdSize?.let {
                val actSize: AdSize? = if (AdSize.isValidAdSize(it)) { it } else { null }
                actSize?.let {
                    JSONObject().apply {
                        put("adsize", it.format())
                        EventManager.reportEventWithData(pid, "loadBanner", this)
                    }
                }
            }
        }.onFailure { e -> 
            DevLog.logW("reportBannerLoad error: ${e.message}")
        }

        // A placement with a null or empty tml counts as absent and ends in a load failure.
        val placement = getPlacement()?.takeIf {
            !it.tml.isNullOrEmpty()
        }
        
        if (placement != null) {
            // When already Ready, no reload happens. Ready is set again, so the listener hears
            // onReady once more.
            if (isReady()) {
                innerLoadSuccess()
            } else {
                setAdState(AdState.Loading)
                // Ready is not set here. It comes later, when the controller's page calls
                // onLoadSuccess from loadPlacement.
                mAdLoader.loadAd({ result ->
                    currentCampaign = result
                    loadTml(result)
                }, { e ->
                    innerLoadFailed(e)
                })
            }
        } else {
            innerLoadFailed(
                ErrorUtils.getLoadErrorWithMsg(
                    pid, 
                    String.format("Get placement %1s empty", pid)
                )
            )
        }
    }

    private fun loadTml(result: AdResult?) {
        // Runs on the UI thread because the controller holds a web view. A missing or invalid size
        // is passed as an empty string.
        ThreadUtils.runOnUiThread {
            runCatching {
                DevLog.logD("$TAG loadBannerTml, pid: $pid")
                context?.let {
                    getBannerController(it)?.apply {
                        val actSize = mAdSize?.let { if (AdSize.isValidAdSize(it)) it else null }?.format() ?: ""
                        this.campaign = result
                        adSize = actSize
                        loadPlacement()
                    } ?: throw IllegalStateException("Banner controller is null")
                } ?: throw IllegalStateException("Context is null")
            }.onFailure { e -> 
                DevLog.logW("$TAG loadTml failed: ${e.stackTraceToString()}")
                // Any exception becomes a load failure, a null context or controller included.
                innerLoadFailed(ErrorUtils.getLoadUnknownError(pid))
            }
        }
    }

    /**
     * reset runs at once, but the controller teardown is queued on the UI thread. pageListener is
     * cleared before destroy so no page events reach the presenter during teardown.
     */
    fun destroy() {
        runCatching {
            DevLog.logD("$TAG Banner AdView destroy, placementId: $pid")
            reset()
            
            ThreadUtils.runOnUiThread {
                try {
                    mIconController?.apply {
                        resetController(this)
                        this.pageListener = null
                        destroy()
                    }
                } catch (e: Exception) {
                    DevLog.logW("call destroy icon: $pid, failed: ${e.stackTraceToString()}")
                } finally {
                    // Nulled even if teardown throws, so getBannerController creates a new
                    // controller next time.
                    mIconController = null
                }
            }
        }.onFailure { e -> 
            DevLog.logW("call destroyIcon failed: $pid, failed: ${e.stackTraceToString()}")
        }

        // Reading the lazy here creates the full-screen ad if it was never used.
        mFullScreenAd?.destroy()
    }

    private fun reset() {
        setAdState(AdState.Initial)
        currentCampaign = null
    }

    fun showAd(): View? {
        runCatching {
            DevLog.logD("${TAG}Banner AdView show, placementId: $pid")
            EventManager.reportEvent(pid, "showBanner")
            
            // Shows only from Ready. Each failure path reports onBannerShowFailed and returns
            // null.
            if (!isReady()) {
                val showErrorWithMsg = ErrorUtils.getShowErrorWithMsg(pid, "Not Ready")
                onBannerShowFailed(showErrorWithMsg)
                return null
            }
            
            val isCapped = CapChecker.isCapped(getPlacement())
            if (isCapped) {
                val showCapError = ErrorUtils.getShowCapError(pid)
                onBannerShowFailed(showCapError)
                DevLog.logW("Banner show error, placementId: $pid, error: $showCapError")
                return null
            }
            
            // State moves to Showing before the view is looked up. A null context or missing web
            // view therefore still returns null in Showing.
            setAdState(AdState.Showing)
            var view: BaseWebView? = null
            context?.let {
                getBannerController(it)?.webView?.let { webView ->
                    (webView.parent as? ViewGroup)?.removeView(webView)
                    if (AdSize.isValidAdSize(mAdSize)) {
                        // With a valid size, the impression is recorded later by the layout
                        // listener in innerShowed.
                        addVisibilityObserver(mIconController)
                        val bannerLayoutParams = ViewGroup.LayoutParams(
                            mAdSize!!.getWidthInPixels(ContextUtils.getApplication()),
                            mAdSize!!.getHeightInPixels(ContextUtils.getApplication())
                        )
                        webView.layoutParams = bannerLayoutParams
                    } else {
                        // With an invalid size no observer is attached, so the impression is
                        // recorded at show time.
                        CapChecker.recordImpression(getPlacement())
                    }
                    view = webView
                }
            }
            // This return leaves showAd from inside runCatching. The final return null is reached
            // only through onFailure.
            return view
        }.onFailure { e -> 
            DevLog.logW("${TAG}Banner AdView show failed: ${e.stackTraceToString()}")
            val showUnknownError = ErrorUtils.getShowUnknownError(pid)
            onBannerShowFailed(showUnknownError)
        }
        return null
    }

    private fun onBannerShowFailed(error: DorrezoError?) {
        EventManager.reportErrorEvent(pid, "onBannerShowFailed", error)
        mAdListener?.let { runOnMainThread(ShowFailedCallback(it, this@BannerAdPresenter, error)) }
    }

    abstract fun preLoadPlacement()

    /**
     * resetController first removes any earlier listeners and clears viewReported. Then the new
     * layout listener calls innerShowed on layout changes.
     */
    private fun addVisibilityObserver(icon: BannerAd?) {
        resetController(icon)
        icon?.apply {
            val listener = BannerLayoutListener(this) { innerShowed() }
            listeners.webView.addOnLayoutChangeListener(listener)
            listeners.layoutListener = listener
        }
    }

    private fun innerShowed() {
        val controller = mIconController
        if (controller != null) {
            // viewReported limits the impression and baView report to once per show.
            if (controller.viewReported) return
            CapChecker.recordImpression(getPlacement())
            val actSize = mAdSize?.let { if (AdSize.isValidAdSize(it)) it else null }
            val adCampaign = campaign
            // viewReported becomes true only if building and sending the report succeeds. On an
            // exception it stays false, so the next layout change records another impression and
            // retries.
            controller.viewReported = runCatching {
                val json = JSONObject().apply {
                    actSize?.let { put("adsize", it.format()) }
                    adCampaign?.let {
                        // tid and ptid are sent only when positive.
                        if (it.tid > 0) put("tid", it.tid)
                        if (it.ptid > 0) put("ptid", it.ptid)
                    }
                    
                    if (IdStorage.trackingEnabled) {
                        controller.webView.parent?.let { parent ->
                            val viewHashCode = ViewTracker.getViewHashCode(parent as? ViewGroup)
                            // A hash of 0 becomes null, and org.json's put with a null value
                            // removes the key, so vid is left out.
                            val hashCodeValue = if (viewHashCode.toInt() == 0) null else viewHashCode
                            put("vid", hashCodeValue)
                        }
                    }
                    
                    put("pcrid", PlacementStore.getFirstCrsId(PlacementStore.getPlacement(controller.placementId)))
                }
                
                EventManager.reportEventWithData(controller.placementId, "baView", json)
                true
            }.isSuccess
            
            mAdListener?.let { runOnMainThread(ShowedCallback(it, this@BannerAdPresenter)) }
            // After a reported impression, the subclass preloads for the next display.
            preLoadPlacement()
            return
        }
        DevLog.logW("$TAG Banner controller is null")
    }

    /**
     * Detaches both the layout and scroll listeners from the web view and forgets them.
     * viewReported is cleared so the next show can report again.
     */
    private fun resetController(bannerAd: BannerAd?) {
        bannerAd?.apply {
            viewReported = false
            val webViewInfo = this.listeners
            
            webViewInfo.layoutListener?.let {
                webViewInfo.webView.removeOnLayoutChangeListener(it)
            }
            webViewInfo.layoutListener = null
            
            webViewInfo.scrollListener?.let {
                webViewInfo.webView.viewTreeObserver.removeOnScrollChangedListener(it)
            }
            webViewInfo.scrollListener = null
        }
    }
}
