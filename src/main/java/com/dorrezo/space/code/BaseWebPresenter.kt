/*
 * Hosts a PlayableWebView inside an AdContainerView for an Activity and reacts to the page's
 * events through PageEventListener. attachToWindow has the subclass build the view with
 * createWebView, then hides loading, mounts the view in the container and runs setupWebView, in
 * that order. A missing view or any throwable during this goes to onError. onResume, onPause and
 * onActivityResult pass the activity lifecycle on to the shared playableView, and release detaches
 * the container and the view's listener. When standalone is true, no path here finishes the
 * activity or adds a close button.
 */
package com.dorrezo.space.code

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import com.dorrezo.space.log.DevLog
import com.dorrezo.space.utils.ContextUtils
import com.dorrezo.space.utils.runOnMainThread
import java.lang.ref.WeakReference

abstract class BaseWebPresenter(val activity: Activity, val standalone: Boolean) :
    PageEventListener {
    var placementId: String? = null
    /**
     * Set by onLoadError on load failure and by onVisibilityChanged when the view is ready;
     * updateAllowBack overwrites it with the placement's allowBack.
     */
    var allowBack = false
    var newWebView = false
    val tag = "s"

    var container: AdContainerView? = null
    var playableView: PlayableWebView? = null
    var controllerId: String? = null

    override fun onLoadError(message: String?) {
        DevLog.logW("$tag onReceivedError: $placementId, msg = $message")
        runOnMainThread {
            // The destroyed check runs inside the posted block, so an activity destroyed between
            // the call and the block's run is still skipped.
            if (ContextUtils.isDestroyed(activity)) return@runOnMainThread
            allowBack = true
            container?.showLoadFailedView(FalseInvokeCallback(this))
        }
    }

    abstract fun onError(msg: String)

    override fun closeActivity() {
        if (!standalone) {
            activity.finish()
            playableView?.finish()
        }
    }

    override fun onPermissionRequest(permission: String) {
        // Usage-stats access cannot be granted through a runtime permission dialog, so this branch
        // opens a settings screen instead; every other permission goes through the normal request.
        if (TextUtils.equals(permission, Manifest.permission.PACKAGE_USAGE_STATS)) {
            val flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    // NEW_TASK with CLEAR_TASK starts the settings screen in a fresh task rather
                    // than on top of the host activity.
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            // Usage access settings first, then generic settings screens as fallbacks
            try {
                val intent = Intent("android.settings.USAGE_ACCESS_SETTINGS")
                // From API 29 the package URI is attached so the settings screen can target this
                // app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    intent.data = Uri.fromParts("package", activity.packageName, null)
                }
                intent.flags = flags
                activity.startActivity(intent)
            } catch (e: Exception) {
                try {
                    activity.startActivity(
                        Intent()
                            .setComponent(ComponentName("com.android.settings", "com.android.settings.SubSettings"))
                            .setFlags(flags)
                    )
                } catch (e1: Exception) {
                    // Last fallback; if it also throws, the request is dropped without any report.
                    try {
                        activity.startActivity(
                            Intent()
                                .setComponent(
                                    ComponentName(
                                        "com.android.settings",
                                        "com.android.settings.Settings\$SecuritySettingsActivity"
                                    )
                                )
                                .setFlags(flags)
                        )
                    } catch (e2: Exception) {
                    }
                }
            }
        } else {
            // The outcome is delivered to the activity's onRequestPermissionsResult with this
            // request code.
            ActivityCompat.requestPermissions(activity, arrayOf(permission), 10000001)
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        if (standalone || ContextUtils.isDestroyed(activity)) {
            return
        }
        // The view is captured before posting, so the block works on the view that existed at call
        // time.
        val webView = playableView ?: return
        runOnMainThread {
            // A ready view sets allowBack before the container recalculates close-button visibility
            // from that view.
            if (webView.ready) allowBack = true
            container?.updateCloseVisibility(webView)
        }
    }

    /**
     * PlayableWebView calls this when it resumes; removing the failed view undoes what onLoadError
     * showed.
     */
    override fun removeFailedView() {
        runOnMainThread {
            container?.let {
                val failedView = it.failedView
                if (failedView != null) {
                    it.removeView(failedView)
                }
            }
        }
    }

    fun addWebViewToContainer() {
        // Missing or inactive views are skipped. The web view is first detached from any previous
        // parent, because adding a view that already has a parent throws.
        val webView = playableView?.takeIf { it.isActive } ?: return
        (webView.webView.parent as? ViewGroup)?.removeView(webView.webView)
        container?.let { parent ->
            parent.addView(
                webView.webView,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            )
            if (standalone) {
                return@let
            }
            // The close button repeats closeActivity: it finishes the activity and then the view.
            parent.showCloseButton(webView) {
                if (!standalone) {
                    activity.finish()
                    playableView?.finish()
                }
            }
        }
    }

    abstract fun setupWebView()

    abstract fun setLoadingState(forceReload: Boolean)

    fun updateAllowBack() {
        // A null or empty placementId, or an unknown placement, leaves allowBack unchanged.
        PlacementStore.getPlacement(placementId?.takeIf { it.isNotEmpty() } ?: return)?.let {
            this@BaseWebPresenter.allowBack = it.allowBack
        }
    }

    /**
     * Open so subclasses can add cleanup. Nulling the view's listener stops it from calling back
     * into this presenter after release.
     */
    open fun release() {
        container?.let {
            it.removeAllViews()
            it.webController = null
            it.failedView = null
        }
        container = null
        playableView?.listener = null
    }

    abstract fun createWebView()
    fun attachToWindow() {
        try {
            // Needs a container and returns when a view already exists, so repeated calls after a
            // successful attach do nothing.
            if (container == null || playableView != null) {
                return
            }
            createWebView()
            // createWebView must assign playableView; if it does not, the activity is closed
            // (unless standalone) and the failure is reported.
            if (playableView == null) {
                if (!standalone) {
                    activity.finish()
                }
                onError("Create webView failed, no webView is available")
                return
            }
            // The loading state is hidden and the view is mounted before the subclass setup runs
            // on it.
            setLoadingState(false)
            addWebViewToContainer()
            setupWebView()
        } catch (t: Throwable) {
            t.printStackTrace()
            if (!standalone) {
                activity.finish()
            }
            onError("Unknown error")
            DevLog.logW("$tag attachToWindow: $placementId, error = ${t.stackTraceToString()}")
        }
    }

    fun onResume(activity: Activity) {
        playableView?.let {
            it.pendingResume.set(true)
            // 1: resumed
            it.state = 1
            // resumed takes the current visible value, and wv.resume is sent to the page only when
            // the view is visible.
            it.resumed.set(it.visible.also { visible ->
                if (visible)
                    it.sendEvent("wv.resume")
            })
            // A weak reference keeps the file chooser from holding the activity alive.
            it.fileChooser.activityRef = WeakReference(activity)
            val pid = it.placementId
            val activeSessions = PageDurationTracker.activeSessions
            DevLog.logD("h1 onResume pid: $pid")
            // A new session starts with equal start and end at the current elapsedRealtime, e.g.
            // ts = 5000 gives TimeRange(5000, 5000); PlayableWebView.reportPlayTime removes it.
            if (!TextUtils.isEmpty(pid)) {
                val ts = SystemClock.elapsedRealtime()
                activeSessions[pid] = TimeRange(ts, ts)
            }
        }
    }

    fun onPause(activity: Activity) {
        playableView?.let {
            it.pendingResume.set(false)
            // 2: paused
            it.state = 2
            // Unlike onResume, this leaves resumed and the session map untouched and only informs
            // a visible page.
            if (it.visible) {
                it.sendEvent("wv.pause")
            }
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result of the file chooser opened by the web page
        if (requestCode == 10000002) {
            playableView?.let { webView ->
                webView.fileChooser.let {
                    // Only delivers when the page is waiting for a result. The callback is cleared
                    // after one delivery, so it is never invoked twice.
                    if (it.filePathCallback != null) {
                        val uris = try {
                            WebChromeClient.FileChooserParams.parseResult(
                                resultCode,
                                data
                            )
                        } catch (t: Throwable) {
                            // On a parse failure the page still receives null, so its pending
                            // chooser is answered, and then the error is rethrown.
                            it.filePathCallback?.onReceiveValue(null)
                            it.filePathCallback = null
                            throw t
                        }
                        it.filePathCallback?.onReceiveValue(uris)
                        it.filePathCallback = null
                    }
                }
            }
        }
    }
}
