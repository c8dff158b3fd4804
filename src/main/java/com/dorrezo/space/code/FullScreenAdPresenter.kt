/*
 * Holds at most one PlayableWebView controller for a placement and presents it. The controller is
 * created on the main thread and can be shown in GWebActivity or a DorrezoWebFragment, both
 * receiving the placement id and the controller's cache key. The placement is looked up from
 * PlacementStore once, on first use, and reused. shouldPreLoad decides from that placement and the
 * controller's state whether to preload. Click tracking pings run on the shared executor.
 */
package com.dorrezo.space.code

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.dorrezo.space.component.GWebActivity
import com.dorrezo.space.component.DorrezoWebFragment
import com.dorrezo.space.log.DevLog
import com.dorrezo.space.model.Placement
import com.dorrezo.space.utils.ApiClient
import com.dorrezo.space.utils.ContextUtils
import com.dorrezo.space.utils.ExecutorManager
import com.dorrezo.space.utils.ThreadUtils
import com.dorrezo.space.utils.runOnMainThread
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class FullScreenAdPresenter(context: Context?, val placementId: String?) {
    val appContext: Context = context ?: ContextUtils.getApplication()
    var controller: PlayableWebView? = null
    var loadRetry = false
    
    /**
     * PlacementStore is queried once. A null result is cached as well.
     */
    private val placementLazy = lazy { PlacementStore.getPlacement(placementId) }

    /**
     * From another thread this blocks up to one second while the main thread creates the
     * controller. On timeout the controller may still be null and is returned as such.
     */
    fun getOrCreateController(): PlayableWebView? {
        if (controller == null) {
            if (ThreadUtils.isMainThread()) {
                createController()
            } else {
                // Create on the main thread and wait at most one second for it
                val latch = CountDownLatch(1)
                runOnMainThread {
                    try {
                        createController()
                    } finally {
                        // In finally, so the waiting thread is released even if creation throws.
                        latch.countDown()
                    }
                }
                latch.await(1L, TimeUnit.SECONDS)
            }
        }
        
        DevLog.logD("FullScreenAdPresenter createController, placementId: $placementId, $controller")
        return controller
    }

    fun createController(): PlayableWebView? {
        if (controller == null) {
            runCatching {
                // A null placementId throws here, gets caught, and leaves controller null.
                this@FullScreenAdPresenter.controller = PlayableWebView(appContext, placementId!!)
            }.onFailure { 
                it.printStackTrace() 
            }
        }
        return controller
    }

    fun getPlacement(): Placement? {
        return placementLazy.value
    }

    /**
     * No placement gives false, and a placement not flagged isPreLoad gives true. Otherwise it is
     * true only when the controller's placement has pt other than 1, or the controller is pending
     * and not finished. Without a controller or placement it is false.
     */
    fun shouldPreLoad(): Boolean {
        val placement = getPlacement() ?: return false
        if (!placement.isPreLoad) return true
        
        val current = controller
        if (current != null && current.getPlacement() != null) {
            val placement2 = current.getPlacement()
            return placement2 == null || placement2.pt != 1 || (current.pending && !current.isFinished())
        }
        return false
    }

    fun openWebActivity() {
        // The current activity is used as the starting context when there is one, otherwise the
        // application. NEW_TASK allows starting from the application context.
        val intent = if (ContextUtils.getActivity() != null) {
            Intent(ContextUtils.getActivity(), GWebActivity::class.java)
        } else {
            Intent(ContextUtils.getApplication(), GWebActivity::class.java)
        }
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("PlacementId", placementId)
        intent.putExtra("controllerId", controller?.getCacheKey())
        IntentHelper.startActivitySafely(intent)
    }

    fun createFragment(): DorrezoWebFragment {
        val id = placementId!!
        val cacheKey = controller?.getCacheKey()
        val bundle = Bundle()
        bundle.putString("PlacementId", id)
        bundle.putString("controllerId", cacheKey)
        val fragment = DorrezoWebFragment()
        fragment.arguments = bundle
        // A visible controller gets the app.fragment event now. Otherwise fragmentPending is set
        // for later.
        controller?.let {
            if (it.visible) {
                JsBridgeHelper.reportWvEvent(it, "app.fragment")
            } else {
                it.fragmentPending.set(true)
            }
        }
        return fragment
    }

    /**
     * Pings the placement's click URL off the calling thread. Errors are only logged.
     */
    fun reportClick() {
        getPlacement()?.click?.let { click ->
            ExecutorManager.getInstance().execute { reportTrack(click) }
        }
    }

    private companion object {
        fun reportTrack(url: String) {
            try {
                ApiClient.pingUrl(url)
            } catch (e: Exception) {
                DevLog.logW("reportTrack placement error :", e)
            }
        }
    }
}
