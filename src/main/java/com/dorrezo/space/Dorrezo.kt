/*
 * Exposes the SDK's public calls as one object with no fields of its own, whose static methods
 * pass each call to internal managers. Setup and user settings go to ApiMngr. Banner and icon
 * calls go to the banner functions and BannerRegistry, and interstitial and interactive calls go
 * to openInteractive and FullScreenManager. Offer wall and GSpace calls go to
 * RewardManager.openProduct with a product type number. The only state written here is the single
 * listener slot in ListenerDispatcher, which setListener and setCallback both overwrite. Apart
 * from the blank-key check in initSDK and the teardown in destroyBanner, every method only
 * forwards its arguments.
 */
package com.dorrezo.space

import android.view.View
import androidx.fragment.app.Fragment
import com.dorrezo.space.code.BannerRegistry
import com.dorrezo.space.code.CallbackWrapper
import com.dorrezo.space.code.FullScreenManager
import com.dorrezo.space.code.GSpaceFragmentRequest
import com.dorrezo.space.code.GSpaceOpenRequest
import com.dorrezo.space.code.ListenerDispatcher
import com.dorrezo.space.code.OfferWallFragmentRequest
import com.dorrezo.space.code.OfferWallRequest
import com.dorrezo.space.code.RewardManager
import com.dorrezo.space.code.InitSuccessCallback
import com.dorrezo.space.code.InitFailedCallback
import com.dorrezo.space.code.showInFragment
import com.dorrezo.space.code.isBannerReady as isBannerReadyAd
import com.dorrezo.space.code.isGSpaceReady as isGSpaceReadyAd
import com.dorrezo.space.code.isOfferWallReady as isOfferWallReadyAd
import com.dorrezo.space.code.loadBanner as loadBannerAd
import com.dorrezo.space.code.openInteractive as openInteractiveAd
import com.dorrezo.space.code.showBanner as showBannerAd
import com.dorrezo.space.component.DorrezoWebFragment
import com.dorrezo.space.log.DevLog

/**
 * DorrezoSpaceKit main API entry point
 *
 * All DorrezoSpace SDK functionality is reached through this object.
 *
 * ## Listener Methods
 *
 * ```kotlin
 * // Interface callback
 * Dorrezo.setListener(listener: DorrezoListener?)
 *
 * // Unified callback
 * Dorrezo.setCallback(callback: DorrezoCallback?)
 * ```
 */
object Dorrezo {

    /**
     * Set listener
     *
     * @param listener Listener instance.
     */
    @JvmStatic
    fun setListener(listener: DorrezoListener?) {
        // Replaces whatever is in the shared slot, including a wrapper installed by setCallback,
        // so only the most recent setter call receives events.
        ListenerDispatcher.listener = listener
    }

    /**
     * Set unified event callback
     *
     * Pass null to clear the callback. Internally wrapped via [CallbackWrapper].
     *
     * @param callback Callback, null to clear.
     */
    @JvmStatic
    fun setCallback(callback: DorrezoCallback?) {
        // A non-null callback is wrapped so it can sit in the same listener slot that setListener
        // uses. Calling setCallback after setListener therefore removes the earlier listener.
        if (callback != null) {
            ListenerDispatcher.listener = CallbackWrapper(callback)
        } else if (ListenerDispatcher.listener != null) {
            // Clears the slot even when it was filled by setListener, so setCallback(null) also
            // removes an interface listener.
            ListenerDispatcher.listener = null
        }
    }

    /**
     * Initialize SDK
     *
     * @param appKey       App key
     */
    @JvmStatic
    fun initSDK(appKey: String) {
        // isBlank also rejects keys made only of whitespace, so a key of three spaces fails here
        // just like an empty one.
        if (appKey.isBlank()) {
            DevLog.logW("Core: Cannot initialize with null or empty appKey")
            // The failure is reported through whatever listener is already registered. A listener
            // set before initSDK is the only way a caller learns of it, beyond the warning log.
            ListenerDispatcher.notifyInitFailed(DorrezoError(0, "Empty appKey"))
            // Returning early means ApiMngr.init is never reached, so SDK state is left as it was
            // before the call.
            return
        }

        // InitSuccessCallback and InitFailedCallback are passed as objects rather than instances,
        // so every initialisation receives the same callbacks.
        ApiMngr.init(
            appKey,
            InitSuccessCallback,
            InitFailedCallback
        )
    }

    @JvmStatic
    fun getVersion() = ApiMngr.SDKVersion

    @JvmStatic
    fun getUserId() = ApiMngr.userId

    @JvmStatic
    fun setUserId(userId: String) {
        // No blank check is done here, unlike initSDK, so any string is forwarded to ApiMngr as
        // given.
        ApiMngr.setUserId(userId)
    }

    @JvmStatic
    fun getUserConsent() = ApiMngr.userConsent

    @JvmStatic
    fun setUserConsent(v: Boolean) {
        ApiMngr.setUserConsent(v)
    }

    @JvmStatic
    fun isInit() = ApiMngr.isInit

    @JvmStatic
    fun debug(isDebug: Boolean) {
        ApiMngr.setDebugEnabled(isDebug)
    }

    @JvmStatic
    fun addJsMethod(method: String, context: DorrezoContext) {
        // Registers a method name with its handler context. The name is passed through without
        // validation.
        ApiMngr.addJsMethod(method, context)
    }

    /**
     * Show interstitial/interactive ad
     *
     * @param placementId Ad placement ID
     */
    @JvmStatic
    fun showInterstitial(placementId: String){
        // This forwards to the same function as openInteractive(placementId), so the interstitial
        // and interactive names are interchangeable.
        openInteractiveAd(placementId, null)
    }

    /**
     * Show interstitial/interactive ad (extended parameters)
     *
     * @param placementId Ad placement ID
     * @param customData  Custom data
     */
    @JvmStatic
    fun showInterstitial(placementId: String?, customData: String?) {
        openInteractiveAd(placementId, customData)
    }

    /**
     * Check if interstitial/interactive ad is ready
     *
     * @param placementId Ad placement ID
     * @return Whether ad is ready
     */
    @JvmStatic
    fun isInterstitialReady(placementId: String): Boolean {
        // This has the same readiness source as isInteractiveReady, so the two methods always
        // agree for a given placement ID.
        return FullScreenManager.isReady(placementId)
    }

    /**
     * Load banner ad
     *
     * @param placementId Ad placement ID
     */
    @JvmStatic
    fun loadBanner(placementId: String){
        // A null size is passed on, which leaves the size choice to loadBannerAd.
        loadBannerAd(placementId, null)
    }

    /**
     * Load banner ad (extended parameters)
     *
     * @param placementId Ad placement ID
     * @param size Banner size (optional)
     */
    @JvmStatic
    fun loadBanner(placementId: String?, size: AdSize?) {
        loadBannerAd(placementId, size)
    }

    /**
     * Show banner ad
     *
     * @param placementId Ad placement ID
     */
    @JvmStatic
    fun showBanner(placementId: String?): View? {
        // Returns whatever view the banner function produces for this ID, which may be null. The
        // caller must attach it to its own layout.
        return showBannerAd(placementId)
    }

    /**
     * Destroy banner
     *
     * @param placementId Ad placement ID
     */
    @JvmStatic
    fun destroyBanner(placementId: String) {
        // A blank ID only logs a warning. Unlike initSDK, no error is sent to the listener.
        if (placementId.isBlank()) {
            DevLog.logW("BannerManager: Cannot destroy banner with empty placement ID")
        } else {
            DevLog.logD("BannerManager: Destroying banner, placementId: $placementId")
            // Any exception thrown during removal or teardown is caught and logged, so
            // destroyBanner never throws to the caller.
            runCatching {
                // The entry is removed from the registry before teardown starts, so it is gone
                // even if destroy then fails. An ID with no entry gives null, and nothing else
                // happens, not even the success log.
                BannerRegistry.banners.remove(placementId)?.let { banner ->
                    banner.setAdListener(null)
                    // The ad listener is cleared first and destroy is called after it, so the
                    // banner no longer refers to the registered listener once it is torn down.
                    banner.destroy()
                    DevLog.logD("BannerManager: Banner destroyed successfully: $placementId")
                }
            }.onFailure { e ->
                DevLog.logW("BannerManager: Failed to destroy banner: $placementId", e)
            }
        }
    }

    /**
     * Check if banner ad is ready
     *
     * @param placementId Ad placement ID
     * @return Whether ad is ready
     */
    @JvmStatic
    fun isBannerReady(placementId: String?): Boolean {
        // Nullable IDs are accepted here and passed straight to the banner readiness check.
        return isBannerReadyAd(placementId)
    }

    /**
     * Open interactive ad (interstitial ad, convenience alias)
     *
     * @param placementId Ad placement ID
     */
    @JvmStatic
    fun openInteractive(placementId: String) {
        openInteractiveAd(placementId, null)
    }

    /**
     * Open interactive ad (extended parameters)
     *
     * @param placementId Ad placement ID
     * @param extra       Custom data
     */
    @JvmStatic
    fun openInteractive(placementId: String?, extra: String?) {
        // This is the same call as showInterstitial(placementId, customData); only the parameter
        // name differs.
        openInteractiveAd(placementId, extra)
    }

    /**
     * Check if interactive ad is ready
     *
     * @param placementId Ad placement ID
     * @return Whether ad is ready
     */
    @JvmStatic
    fun isInteractiveReady(placementId: String) = FullScreenManager.isReady(placementId)

    /**
     * Open game offer wall
     *
     * Results are delivered through listeners.
     *
     * @param placementId Game offer wall placement ID (required)
     * @param extra Custom parameters (optional)
     */
    @JvmStatic
    @JvmOverloads
    fun openOfferWall(placementId: String, extra: String? = null) {
        // product type 1 = offer wall
        RewardManager.openProduct(placementId, 1, OfferWallRequest(placementId, extra), Unit)
    }

    /**
     * Check if game offer wall is ready
     *
     * @param placementId Game offer wall placement ID
     * @return Whether offer wall is ready
     */
    @JvmStatic
    fun isOfferWallReady(placementId: String?): Boolean {
        // Readiness is checked by ID alone, with no product type. openOfferWall, by contrast,
        // passes type 1 to RewardManager.
        return isOfferWallReadyAd(placementId)
    }

    /**
     * Show game offer wall in fragment
     *
     * @param placementId Ad placement ID, cannot be null
     * @return DorrezoWebFragment - Web offerwall fragment
     */
    @JvmStatic
    fun showOfferWallInFragment(placementId: String): DorrezoWebFragment {
        // Delegates to the two-argument overload with extra set to null, so both fragment paths
        // build the same OfferWallFragmentRequest.
        return showOfferWallInFragment(placementId, null)
    }

    /**
     * Show game offer wall in fragment (extended parameters)
     *
     * @param placementId Ad placement ID, cannot be null
     * @param extra       Custom parameters
     * @return DorrezoWebFragment - Web offerwall fragment
     */
    @JvmStatic
    fun showOfferWallInFragment(placementId: String, extra: String?): DorrezoWebFragment {
        // product type 1 = offer wall
        return RewardManager.openProduct(placementId, 1, OfferWallFragmentRequest(placementId, extra), null)
    }

    /**
     * Open GSpace (Game Space) directly
     *
     * Results are delivered through listeners.
     *
     * @param placementId GSpace placement ID (required)
     * @param extra Custom parameters (optional)
     */
    @JvmStatic
    @JvmOverloads
    fun openGSpace(placementId: String, extra: String? = null) {
        // product type 2 = GSpace
        RewardManager.openProduct(placementId, 2, GSpaceOpenRequest(placementId, extra), Unit)
    }

    /**
     * Check if GSpace is ready
     *
     * @param placementId GSpace placement ID
     * @return Whether GSpace is ready
     */
    @JvmStatic
    fun isGSpaceReady(placementId: String?): Boolean {
        // Readiness is checked by ID alone. openGSpace passes product type 2 to RewardManager.
        return isGSpaceReadyAd(placementId)
    }

    /**
     * Show GSpace in fragment
     *
     * @param placementId Ad placement ID, cannot be null
     * @return DorrezoWebFragment - Web GSpace fragment
     */
    @JvmStatic
    fun showGSpaceInFragment(placementId: String): DorrezoWebFragment {
        // Delegates with extra set to null. Compared with openGSpace, the fragment variant passes
        // null rather than Unit as the last argument and hands the returned fragment back to the
        // caller.
        return showGSpaceInFragment(placementId, null)
    }

    /**
     * Show GSpace in fragment (extended parameters)
     *
     * @param placementId Ad placement ID, cannot be null
     * @param extra       Custom parameters
     * @return DorrezoWebFragment - Web GSpace fragment
     */
    @JvmStatic
    fun showGSpaceInFragment(placementId: String, extra: String?): DorrezoWebFragment {
        // product type 2 = GSpace
        return RewardManager.openProduct(placementId, 2, GSpaceFragmentRequest(placementId, extra), null)
    }

    /**
     * Open WebView with given URL
     *
     * @param url URL to load
     */
    @JvmStatic
    fun openWebView(url: String) {
        // The URL is forwarded unchecked. Format and failure handling belong to ApiMngr.
        ApiMngr.openWebView(url)
    }

    /**
     * Load response panel (choice introduction)
     *
     * @param placementId Ad placement ID
     */
    @JvmStatic
    fun loadIcon(placementId: String) {
        // Icons reuse the banner load path with no size, so an icon and a banner with the same
        // placement ID go through the same calls here.
        loadBannerAd(placementId, null)
    }

    /**
     * Show response panel (choice introduction)
     *
     * @param placementId Ad placement ID
     * @return View? Response panel view
     */
    @JvmStatic
    fun showIcon(placementId: String?): View? {
        // Uses the banner show path, so the returned view comes from the same source as
        // showBanner.
        return showBannerAd(placementId)
    }

    /**
     * Check if response panel is ready (choice introduction)
     *
     * @param placementId Ad placement ID
     * @return Whether response panel is ready
     */
    @JvmStatic
    fun isIconReady(placementId: String?): Boolean {
        // Uses the banner readiness check, so isIconReady and isBannerReady always give the same
        // answer for one ID.
        return isBannerReadyAd(placementId)
    }

    /**
     * Show interactive ad in fragment
     *
     * @param placementId Ad placement ID, cannot be null
     * @return DorrezoWebFragment - Interactive ad fragment
     */
    @JvmStatic
    fun showInteractiveInFragment(placementId: String): DorrezoWebFragment? {
        // Passes a null extra to showInFragment. The result can be null even though the parameter
        // is non-null.
        return showInFragment(placementId, null)
    }

    /**
     * Show interactive ad in fragment (extended parameters)
     *
     * @param placementId Ad placement ID
     * @param extra       Custom data
     * @return DorrezoWebFragment - Interactive ad fragment
     */
    @JvmStatic
    fun showInteractiveInFragment(placementId: String?, extra: String?): DorrezoWebFragment? {
        return showInFragment(placementId, extra)
    }

    /**
     * Show interstitial/interactive ad in fragment
     *
     * @param placementId Ad placement ID, cannot be null
     * @return Fragment - Interstitial ad fragment
     */
    @JvmStatic
    fun showInterstitialInFragment(placementId: String): Fragment? {
        // This is the same call as showInteractiveInFragment. Only the declared return type is
        // widened to Fragment, so callers lose the DorrezoWebFragment type.
        return showInFragment(placementId, null)
    }

    /**
     * Show interstitial/interactive ad in fragment (extended parameters)
     *
     * @param placementId Ad placement ID
     * @param extra       Custom data
     * @return Fragment - Interstitial ad fragment
     */
    @JvmStatic
    fun showInterstitialInFragment(placementId: String?, extra: String?): Fragment? {
        // Nullable ID and extra are passed through unchanged, so any null handling belongs to
        // showInFragment.
        return showInFragment(placementId, extra)
    }

}
