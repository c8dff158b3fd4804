/*
 * What a web controller tells the ad that owns it: the page loaded or failed, a click (with the
 * URL the page opened), a click that asks for the full-screen ad, the page came back on screen,
 * and the page left its container. The events an owner does not need have empty defaults.
 */
package com.dorrezo.space.code

import com.dorrezo.space.DorrezoError

interface AdEventListener {
    fun onLoadSuccess()
    fun onLoadFailed(error: DorrezoError?)
    fun onClicked(url: String?) {}
    fun onFullScreenClicked() {}
    fun onResumed() {}
    fun onDetached() {}
    fun onDetach() {}
}
