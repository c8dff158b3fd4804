/*
 * What a web controller tells the presenter that shows its page: a load error (onLoadError with
 * the error text), a request to close, a permission request, a change that may reveal the close
 * button, and that the page is back so the failed view can go (removeFailedView).
 */
package com.dorrezo.space.code

interface PageEventListener {
    fun onLoadError(message: String?)
    fun closeActivity()
    fun onPermissionRequest(permission: String)
    fun onVisibilityChanged(visible: Boolean)
    fun removeFailedView()
}
