/*
 * Specializes BaseWebController for a single placement. The base URL comes from the placement's
 * link, load errors on the current page can schedule reloads, and closing reports how long the
 * page was shown. The closed flag makes finish and close report play time at most once, and
 * reset clears pending, state and visibility. On resume, a pending fragment event is sent to the
 * page and the listener is told to close its failed view. onDetach relaunches the placement in
 * GWebActivity.
 */
package com.dorrezo.space.code

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.dorrezo.space.component.GWebActivity
import com.dorrezo.space.log.DevLog
import com.dorrezo.space.utils.ContextUtils
import com.dorrezo.space.utils.runOnMainThreadDelayed
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class PlayableWebView(
    context: Context,
    pid: String,
) : BaseWebController(context, pid) {

    var sessionId: String? = null

    var reporter: AdCallback? = null
    var skipReport = false
    var retryOnError = false
    var retryCount = 0

    var pending = false

    var ready = true

    val fileChooser = FileChooserClient()
    /**
     * Consumed on the next resume, which reports app.fragment once and clears the flag.
     */
    val fragmentPending = AtomicBoolean(false)
    /**
     * Guards play-time reporting; once it is true, finish and close return early.
     */
    val closed = AtomicBoolean(false)

    override val baseUrl: String
        get() = getPlacement()?.link ?: ""

    override fun saveBuiltUrl(url: String?) {
        // Overwrites the placement's link with the built url, so getBaseUrl returns that url
        // from then on.
        getPlacement()?.link = url
    }

    init {
        // The file chooser is installed as the chrome client, so it receives the page's chrome
        // callbacks.
        setChromeClient(fileChooser)
    }

    fun isFinished(): Boolean {
        // 3: finished
        return state == 3
    }

    fun finish() {
        // close does the reset and the single play-time report, and it respects skipReport.
        close()
        if (closed.get()) {
            return
        }
        if (getPlacement() != null) {
            reportPlayTime()
        }
        closed.set(true)
    }

    fun close() {
        if (closed.get()) {
            return
        }
        reset()
        // skipReport suppresses only the report; closed is still set, so a later finish does not
        // report either.
        if (!skipReport && getPlacement() != null) {
            reportPlayTime()
        }
        closed.set(true)
    }

    fun reset() {
        pending = false
        state = 0
        visible = false
    }

    override fun onResumedChanged(value: Boolean) {
        super.onResumedChanged(value)
        if (value) {
            if (fragmentPending.get()) {
                JsBridgeHelper.reportWvEvent(this, "app.fragment")
                fragmentPending.set(false)
            }
            listener?.removeFailedView()
        }
    }

    override fun onReceivedError(url: String?, code: Int?, desc: String?) {
        super.onReceivedError(url, code, desc)
        // Errors for other pages or resources are ignored; only a failure on the current URL path
        // counts.
        if (!JsBridgeHelper.isSameUrlPath(this@PlayableWebView.currentUrl, url)) {
            return
        }
        onLoadFailed()
        // ready is set before onVisibilityChanged, so the presenter sees a ready view and allows
        // back, and onLoadError then shows the failed view.
        ready = true
        listener?.onVisibilityChanged(true)
        listener?.onLoadError(desc)
        if (retryOnError) {
            val p = getPlacement()
            // Retries only placements with pt == 1, using linear backoff: failures 1, 2 and 3 wait
            // 5, 10 and 15 seconds. The fourth failure resets the counter and turns retrying off.
            if (p?.pt == 1) {
                if (++retryCount > 3) {
                    retryCount = 0
                    retryOnError = false
                    return
                }
                val delay = retryCount * 5000L
                runOnMainThreadDelayed(delay) {
                    loadPlacement()
                }
            } else {
                return
            }
        }
    }

    fun reportPlayTime() {
        val s = placementId
        val activeSessions = PageDurationTracker.activeSessions
        try {
            // An empty pid skips tracking, but reporter.onClosed still runs. A tracking exception
            // is logged and not thrown.
            if (!TextUtils.isEmpty(s)) {
                DevLog.logD("h1 onActivityClose: $s, ${System.currentTimeMillis()}")
                PageDurationTracker.onPause(s)
                activeSessions.remove(s)
                PageDurationTracker.reportDuration(s)
            }
        } catch (t: Throwable) {
            DevLog.logW("h1 report event play time error, pid: $s, error: ${t.message}")
        }
        reporter?.onClosed()
    }

    /**
     * Restarts the placement in GWebActivity as a new task from the application context, with
     * adSize and campaign passed as JSON extras. A failed launch is swallowed.
     */
    override fun onDetach() {
        pageListener?.onDetach()
        try {
            val p = JSONObject()
            p.put("adSizeFormat", adSize)
            p.put("campaign", campaign)
            val application = ContextUtils.getApplication()
            val intent = Intent(application, GWebActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putPlacementExtras(intent, placementId, p)
            application.startActivity(intent)
        } catch (e: Exception) {
            // ignore
        }
    }
}
