/*
 * Events of one full-screen ad, each tagged with its placement id: shown, failed to show, closed,
 * a user interaction of some type, and a click, which has an empty default.
 */
package com.dorrezo.space.fullscreen

import com.dorrezo.space.DorrezoError

interface FullScreenAdCallback {
    fun onAdShowed(pid: String?)
    fun onAdShowFailed(pid: String?, error: DorrezoError)
    fun onAdClose(pid: String?)
    fun onAdAction(pid: String?, type: String?)
    fun onAdClick(pid: String?) {}
}
