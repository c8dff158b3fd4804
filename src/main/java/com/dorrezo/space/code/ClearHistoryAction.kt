/*
 * Function object that clears the back/forward history of the given controller's WebView each time
 * it is invoked.
 */
package com.dorrezo.space.code

internal class ClearHistoryAction(
    private val controller: BaseWebController,
) : () -> Unit {
    override fun invoke() = controller.webView.clearHistory()
}
