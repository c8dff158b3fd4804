/*
 * A model-2 full-screen ad that, after base close handling, notifies the reward registry and
 * destroys everything ApiMngr holds for its controller id.
 */
package com.dorrezo.space.reward.api.uc

import android.text.TextUtils

import com.dorrezo.space.ApiMngr
import com.dorrezo.space.fullscreen.FullScreenAd
import com.dorrezo.space.reward.code.RewardRegistry

class UcAd(pid: String) : FullScreenAd(pid) {

    override val model: Int
        get() = 2

    override fun onAdClose() {
        super.onAdClose()

        val controllerId = getControllerId()
        // TextUtils.isEmpty treats null and "" alike, so neither triggers cleanup.
        if (!TextUtils.isEmpty(controllerId)) {
            RewardRegistry.Holder.instance.onAdClose(controllerId)

            ApiMngr.destroyAll(controllerId)
        }
    }
}
