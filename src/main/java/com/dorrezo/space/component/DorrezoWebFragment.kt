/*
 * Embeds the web ad in a fragment instead of an activity, driving a FragmentViewController created
 * with true through the fragment lifecycle. onCreateView builds the presenter and its container
 * from the fragment arguments and returns that container as the fragment's view. Later callbacks
 * forward start, pause, resume and destroy to the presenter.
 */
package com.dorrezo.space.component

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dorrezo.space.code.AdContainerView
import com.dorrezo.space.code.FragmentViewController
import com.dorrezo.space.log.DevLog

class DorrezoWebFragment : Fragment() {
    private var mViewController: FragmentViewController? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (activity as Activity).let { activity ->
            val fragmentPresenter = FragmentViewController(activity, true)
            mViewController = fragmentPresenter
            val args = arguments
            fragmentPresenter.container = AdContainerView(fragmentPresenter.activity)
            fragmentPresenter.placementId = args?.getString("PlacementId")
            fragmentPresenter.controllerId = args?.getString("controllerId")
            fragmentPresenter.updateAllowBack()
            return mViewController?.container
        }
    }

    override fun onDestroy() {
        DevLog.logD("$TAG onDestroy")
        mViewController?.release()
        super.onDestroy()
    }

    /**
     * The host calls this to pass activity results on to the presenter.
     */
    fun onFragmentResult(requestCode: Int, responseCode: Int, data: Intent?) {
        mViewController?.onActivityResult(requestCode, responseCode, data)
    }

    override fun onPause() {
        DevLog.logD("$TAG onPause")
        mViewController?.let {
            it.onPause(activity as Activity)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        DevLog.logD("$TAG onResume")
        mViewController?.let { it.onResume(activity as Activity) }
    }

    override fun onStart() {
        super.onStart()
        DevLog.logD("$TAG onStart")
        mViewController?.attachToWindow()
    }

    companion object {
        private const val TAG = "DorrezoWebFragment"
    }
}
