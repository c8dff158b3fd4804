/*
 * Function object that tells a banner listener its placement was clicked.
 */
package com.dorrezo.space.code

import com.dorrezo.space.banner.BannerAdListener

internal class ClickCallback(
    private val listener: BannerAdListener,
    private val presenter: BannerAdPresenter,
) : () -> Unit {
    override fun invoke() = listener.onBannerClick(presenter.pid)
}
