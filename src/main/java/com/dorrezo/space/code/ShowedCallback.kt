/*
 * Function object that tells a banner listener its placement was shown (an impression).
 */
package com.dorrezo.space.code

import com.dorrezo.space.banner.BannerAdListener

internal class ShowedCallback(
    private val listener: BannerAdListener,
    private val presenter: BannerAdPresenter,
) : () -> Unit {
    override fun invoke() = listener.onBannerShowed(presenter.pid)
}
