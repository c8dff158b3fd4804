/*
 * What a web controller tells the presenter that shows its page: a load error (onAction with the
 * error text), a request to close, a permission request, a change that may reveal the close
 * button, and that the page is back so the failed view can go (onClose).
 */
package com.dorrezo.space.code

interface PageEventListener {
    fun onAction(message: String?)
    fun closeActivity()
    fun onMessage(permission: String)
    fun onVisibilityChanged(visible: Boolean)
    fun onClose()
}
