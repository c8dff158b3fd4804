/*
 * The work RewardManager.openProduct runs for the offer wall (model 1) and GSpace (model 2), the
 * way openInteractive and showInFragment do it for model 0: open the placement's page in
 * GWebActivity, or hand back a DorrezoWebFragment that shows it, through FullScreenManager. A
 * failed open reaches the listener as the model's open-failed event. When no fragment can be made,
 * the fragment requests give an empty DorrezoWebFragment, since those public calls promise one.
 */
package com.dorrezo.space.code

import com.dorrezo.space.DorrezoError
import com.dorrezo.space.component.DorrezoWebFragment

private fun openFailed(model: Int): (String?, DorrezoError) -> Unit = { pid, error ->
    ListenerDispatcher.notifyOpenFailed(pid, model, error)
}

class OfferWallRequest(val pid: String, val extra: String?) : () -> Unit {
    override fun invoke() {
        FullScreenManager.openFullScreen(pid, extra, 1, "openOfferWall", openFailed(1))
    }
}

class OfferWallFragmentRequest(val pid: String, val extra: String?) : () -> DorrezoWebFragment {
    override fun invoke(): DorrezoWebFragment {
        return FullScreenManager.showInFragment(pid, extra, 1, "showOfferWallInFragment", openFailed(1))
            ?: DorrezoWebFragment()
    }
}

class GSpaceOpenRequest(val pid: String, val extra: String?) : () -> Unit {
    override fun invoke() {
        FullScreenManager.openFullScreen(pid, extra, 2, "openGSpace", openFailed(2))
    }
}

class GSpaceFragmentRequest(val pid: String, val extra: String?) : () -> DorrezoWebFragment {
    override fun invoke(): DorrezoWebFragment {
        return FullScreenManager.showInFragment(pid, extra, 2, "showGSpaceInFragment", openFailed(2))
            ?: DorrezoWebFragment()
    }
}
