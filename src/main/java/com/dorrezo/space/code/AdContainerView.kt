/*
 * Frame layout that hosts an ad inside an Activity, adding a close button to the activity's
 * content and showing a retry view when loading fails. The close button is created once, starts
 * hidden, and is revealed after five seconds only if the controller is a ready PlayableWebView.
 */
package com.dorrezo.space.code

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.dorrezo.space.R

class AdContainerView : FrameLayout {
    val activity: Activity
    var closeButton: CloseButton? = null
    var failedView: View? = null
    var webController: BaseWebController? = null

    constructor(activity: Activity) : super(activity) {
        this.activity = activity
    }

    /**
     * Only a PlayableWebView controller changes visibility; for any other controller the button
     * keeps its state, which is GONE from creation.
     */
    fun updateCloseVisibility(controller: BaseWebController?) {
        val btn = closeButton
        if (btn != null && controller is PlayableWebView) {
            btn.visibility =
                if (controller.ready) VISIBLE else GONE
        }
    }

    fun showCloseButton(
        controller: BaseWebController?,
        listener: () -> Unit,
    ) {
        // Repeat calls are ignored, so the controller and listener from the first call stay in
        // effect.
        if (closeButton != null) return
        val btn = CloseButton(context)
        btn.visibility = GONE
        btn.listener = listener
        // The button goes into the activity's content view rather than this container: 36 dp
        // square, at the top end, below the status bar.
        activity.addContentView(btn, LayoutParams(
            ScreenUtils.dpToPx(
                context, 36f
            ),
            ScreenUtils.dpToPx(
                context, 36f
            )
        ).apply {
            gravity = Gravity.TOP or Gravity.END
            topMargin =
                ScreenUtils.getStatusBarHeight(context)
        })
        // isReady is read once, at the five-second mark.
        btn.postDelayed({ updateCloseVisibility(controller) }, 5000)
        closeButton = btn
    }

    fun showLoadFailedView(retryListener: () -> Unit) {
        // Inflated once and reused; the retry listener from the first call stays attached.
        if (failedView == null) {
            failedView = LayoutInflater.from(activity)
                .inflate(R.layout.uc_loading_failed_layout, this, false)
            failedView!!.setOnClickListener { retryListener() }
        }
        // Removing first keeps addView from throwing for a view that already has this parent, and
        // re-adding puts it on top of the other children.
        removeView(failedView)
        addView(failedView)
    }
}
