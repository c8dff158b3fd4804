/*
 * Holds a full-screen ad's state for one placement: the loaded result, whether it is showing and
 * the client callback, plus helpers that are built lazily on first use.
 */
package com.dorrezo.space.code

import android.content.Context
import com.dorrezo.space.fullscreen.FullScreenAdCallback

open class FullScreenAdCore(val context: Context, placementId: String) :
    PlacementHolder(placementId) {
    var isShowing: Boolean = false
    var loadedAd: AdResult? = null
    val presenter by lazy { FullScreenAdPresenter(context, placementId) }
    val loader = lazy { AdLoader(placementId, null) }
    var callback: FullScreenAdCallback? = null
    val listener = lazy { CoreAdCallback(this) }

}
