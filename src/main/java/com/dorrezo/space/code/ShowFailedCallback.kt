/*
 * Function object that tells a banner listener its placement failed to show, with the error.
 */
package com.dorrezo.space.code

import com.dorrezo.space.DorrezoError
import com.dorrezo.space.banner.BannerAdListener

internal class ShowFailedCallback(
    private val listener: BannerAdListener,
    private val presenter: BannerAdPresenter,
    private val error: DorrezoError?,
) : () -> Unit {
    override fun invoke() = listener.onBannerShowFailed(presenter.pid, error)
}
