/*
 * Hears the life of one banner: ready, load failure, show failure, shown (impression) and click.
 * Each call carries the placement id; the failures also carry the error.
 */
package com.dorrezo.space.banner

import com.dorrezo.space.DorrezoError

interface BannerAdListener {
    fun onBannerClick(pid: String?)

    fun onBannerLoadFailed(pid: String?, error: DorrezoError?)

    fun onBannerReady(pid: String?)

    fun onBannerShowFailed(pid: String?, error: DorrezoError?)

    fun onBannerShowed(pid: String?)
}
