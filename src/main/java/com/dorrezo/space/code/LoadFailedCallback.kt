/*
 * Function object that tells a banner listener its placement failed to load, with the error the
 * LoadFailed state carries.
 */
package com.dorrezo.space.code

import com.dorrezo.space.api.AdState
import com.dorrezo.space.banner.BannerAdListener

internal class LoadFailedCallback(
    private val listener: BannerAdListener,
    private val presenter: BannerAdPresenter,
    private val state: AdState.LoadFailed,
) : () -> Unit {
    override fun invoke() = listener.onBannerLoadFailed(presenter.pid, state.error)
}
