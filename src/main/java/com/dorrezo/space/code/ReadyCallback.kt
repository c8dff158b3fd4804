/*
 * Function object that tells a banner listener its placement is ready.
 */
package com.dorrezo.space.code

import com.dorrezo.space.banner.BannerAdListener

internal class ReadyCallback(
    private val listener: BannerAdListener,
    private val presenter: BannerAdPresenter,
) : () -> Unit {
    override fun invoke() = listener.onBannerReady(presenter.pid)
}
