/*
 * The callbacks Dorrezo.initSDK hands to ApiMngr.init. Success tells the listener and sends the
 * init-success action to RewardAds with the application context; failure tells the listener.
 */
package com.dorrezo.space.code

import com.dorrezo.space.ApiMngr
import com.dorrezo.space.DorrezoError
import com.dorrezo.space.RewardAds
import com.dorrezo.space.utils.ContextUtils

object InitSuccessCallback : () -> Unit {
    override fun invoke() {
        ListenerDispatcher.notifyInitSuccess()
        RewardAds.notifyAction(ApiMngr.ACTION_INIT_SUCCESS, ContextUtils.getApplication())
    }
}

object InitFailedCallback : (DorrezoError) -> Unit {
    override fun invoke(error: DorrezoError) = ListenerDispatcher.notifyInitFailed(error)
}
