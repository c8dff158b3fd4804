/*
 * Function object that clears the back/forward history of the given controller's WebView each time
 * it is invoked.
 */
package com.dorrezo.space.code

internal class ClearHistoryAction(
    private val webView: BaseWebController,
) : () -> Unit {
    override fun invoke() = webView.webView.clearHistory()
}
