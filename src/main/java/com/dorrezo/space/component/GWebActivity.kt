/*
 * Hosts a full-screen web ad in an activity and forwards the activity lifecycle to a
 * BaseWebPresenter. onCreate picks the presenter type from the intent, builds its full-window
 * container and copies placement settings from the extras, then sets that container as the content
 * view. The later callbacks only delegate: start attaches the presenter to the window, resume and
 * pause pass this activity, and destroy releases the presenter before the framework teardown.
 */
package com.dorrezo.space.component

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import com.dorrezo.space.code.AdContainerView
import com.dorrezo.space.code.BaseWebPresenter
import com.dorrezo.space.code.FragmentViewController
import com.dorrezo.space.code.SecViewController
import com.dorrezo.space.code.VendorAdapterProvider
import com.dorrezo.space.log.DevLog

class GWebActivity : Activity() {
    private var mViewController: BaseWebPresenter? = null

    /**
     * Back is swallowed unless the presenter allows it. While the playable view is visible
     * in a non-standalone presenter, back only sends it a wv.onBackPress event. When allowed, the
     * activity closes and a FragmentViewController also finishes its playable web view. With no
     * presenter, default back handling applies.
     */
    override fun onBackPressed() {
        mViewController?.let { controller ->
            if (!controller.standalone) {
                controller.playableView?.let { playableView ->
                    if (playableView.visible) {
                        playableView.sendEvent("wv.onBackPress")
                    }
                }
            }
            if (controller.allowBack) {
                super.onBackPressed()
                if (controller is FragmentViewController) {
                    controller.playableWebView?.finish()
                }
            }
        } ?: run {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra sec set to true selects SecViewController, and an absent or false value
        // selects FragmentViewController. Both receive false as their second argument.
        val useSec = intent.getBooleanExtra("sec", false)
        val controller = if (useSec) {
            SecViewController(this, false)
        } else {
            FragmentViewController(this, false)
        }
        mViewController = controller
        // Any failure while configuring finishes the activity for a non-standalone presenter and
        // reports a generic error through onError.
        try {
            controller.container = AdContainerView(controller.activity).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            VendorAdapterProvider.SingletonHolder.instance.adapter?.applyNotchFlag(controller.activity)
            controller.placementId = intent.getStringExtra("PlacementId")
            // controllerId is filled from the controllerId extra, the same key DorrezoWebFragment
            // reads from its arguments.
            controller.controllerId = intent.getStringExtra("controllerId")
            controller.newWebView = intent.getBooleanExtra("newWv", false)
            controller.updateAllowBack()
        } catch (th: Throwable) {
            if (!controller.standalone) {
                controller.activity.finish()
            }
            DevLog.logW("${controller.tag} initActivity: ${controller.placementId}, error = ${th.stackTraceToString()}")
            controller.onError("Unknown error")
        }
        // Uses the presenter's container whether or not configuration succeeded.
        setContentView(mViewController?.container)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mViewController?.run {
            onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        mViewController?.release()
        super.onDestroy()
    }

    override fun onPause() {
        // The presenter is paused before the framework pause and resumed after the framework
        // resume, so it sees the activity as active on both sides.
        mViewController?.onPause(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        mViewController?.onResume(this)
    }

    override fun onStart() {
        super.onStart()
        mViewController?.attachToWindow()
    }
}
