/*
 * Checks the layer between the SDK and its pages: the sdk JavaScript interface, the web view and
 * chrome clients, the container's retry view, and the named web view sessions ApiMngr keeps. Most
 * tests open interactive-1 and act on its BaseWebView directly, because Robolectric runs no
 * JavaScript. Page calls are made by passing JSON strings to the bridge's executeM, and whatever
 * the SDK sends back is read as the last script the web view evaluated. Answers to a page take the
 * form callback(json) with a code field; messages pushed by the SDK take the form sdk.onMessage({
 * type: ... }).
 */
package com.dorrezo.space.web

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import com.dorrezo.space.ApiMngr
import com.dorrezo.space.Dorrezo
import com.dorrezo.space.DorrezoContext
import com.dorrezo.space.code.AdContainerView
import com.dorrezo.space.code.FileChooserClient
import com.dorrezo.space.code.JsBridge
import com.dorrezo.space.component.GWebActivity
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class WebLayerTest : WebTestBase() {

    /**
     * Returns the activity controller as well, so tests can drive the page's lifecycle or read the
     * intents it starts.
     */
    private fun openInteractivePage(): Pair<ActivityController<GWebActivity>, BaseWebView> {
        Dorrezo.openInteractive("interactive-1")
        val page = openedPage()
        return page to webViewIn(page.get().window.decorView)!!
    }

    /**
     * Reads whatever object is registered under the name sdk; the cast throws if it is not a
     * JsBridge.
     */
    private fun bridgeOf(web: BaseWebView) = shadowOf(web).getJavascriptInterface("sdk") as JsBridge

    @Test
    fun openWebView_loadsItsUrlInAWebActivity() {
        Dorrezo.openWebView("https://example.test/help")
        val page = openedPage()
        assertEquals("https://example.test/help", shadowOf(webViewIn(page.get().window.decorView)!!).lastLoadedUrl)
    }

    @Test
    fun pageCallsReachAddedJsMethod_andItsAnswerReachesThePage_unknownMethodsFail() {
        // The handler receives the page's data object, so kind reaches it; it answers through
        // ApiMngr using the pid and callback name it was given.
        var asked: JSONObject? = null
        Dorrezo.addJsMethod("getCoins", object : DorrezoContext {
            override fun handle(pid: String, data: JSONObject?, callback: String) {
                asked = data
                ApiMngr.invokeSuccess(pid, callback, JSONObject().put("coins", 5))
            }
        })
        val (_, web) = openInteractivePage()
        bridgeOf(web).executeM("""{"data":{"m":"getCoins","kind":"gold"},"cb":"onCoins"}""")
        assertEquals("gold", asked?.optString("kind"))
        // invokeSuccess wraps the given object as data next to code 0 and calls the page function
        // named by cb.
        assertEquals("onCoins({\"code\":0,\"data\":{\"coins\":5}})", lastScript(web))

        // A method with no registered handler answers the page's callback with code -1 and no
        // data.
        bridgeOf(web).executeM("""{"data":{"m":"noSuchMethod"},"cb":"onFail"}""")
        assertEquals("onFail({\"code\":-1})", lastScript(web))
    }

    @Test
    fun pageSignals_closeActionAndPermissionReachTheSdk() {
        val (page, web) = openInteractivePage()
        // An action message reaches the listener as userInteraction with its type. The usage-stats
        // permission message opens the usage access settings screen, as the started intent shows.
        bridgeOf(web).executeM("""{"data":{"m":"action","type":"claim"},"cb":"done"}""")
        bridgeOf(web).executeM("""{"data":{"m":"permission","permission":"${Manifest.permission.PACKAGE_USAGE_STATS}"}}""")
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", shadowOf(page.get()).nextStartedActivity.action)
        // A close message from the page finishes the activity, and interactiveClose becomes the
        // last event.
        bridgeOf(web).executeM("""{"data":{"m":"close"}}""")
        assertTrue(page.get().isFinishing)
        assertEquals(
            listOf("interactiveOpen:interactive-1", "userInteraction:interactive-1:claim", "interactiveClose:interactive-1"),
            heard
        )
    }

    @Test
    fun pageLinksOpenOutsideThePage_exceptPlainWebLinks() {
        val (_, web) = openInteractivePage()
        // A true return means the web view does not load the link itself. nativebrowser starts a
        // view of the percent-decoded url parameter, nativewebview passes it as the Url extra, and
        // market links go to the com.android.vending package. A plain https link returns false and
        // loads in place.
        val client = shadowOf(web).webViewClient
        val started = shadowOf(RuntimeEnvironment.getApplication())
        assertTrue(client.shouldOverrideUrlLoading(web, mainFrameRequest("nativebrowser://open?url=https%3A%2F%2Fexample.test%2Fland")))
        assertEquals(Uri.parse("https://example.test/land"), started.nextStartedActivity.data)
        assertTrue(client.shouldOverrideUrlLoading(web, mainFrameRequest("nativewebview://open?url=https%3A%2F%2Fexample.test%2Fin")))
        assertEquals("https://example.test/in", started.nextStartedActivity.getStringExtra("Url"))
        assertTrue(client.shouldOverrideUrlLoading(web, mainFrameRequest("market://details?id=com.example.game")))
        assertEquals("com.android.vending", started.nextStartedActivity.`package`)
        assertFalse(client.shouldOverrideUrlLoading(web, mainFrameRequest("https://example.test/next")))
    }

    @Test
    fun consentChanges_reachOpenPages() {
        val (_, web) = openInteractivePage()
        // Each consent change is pushed to the open page as privacy.accept or privacy.deny.
        Dorrezo.setUserConsent(true)
        assertEquals("sdk.onMessage({ type: \"privacy.accept\"})", lastScript(web))
        Dorrezo.setUserConsent(false)
        assertEquals("sdk.onMessage({ type: \"privacy.deny\"})", lastScript(web))
    }

    @Test
    fun lifecycleEventsReachTheVisiblePage() {
        val (page, web) = openInteractivePage()
        // Pausing and resuming the activity send wv.pause and wv.resume to its page.
        page.pause()
        assertEquals("sdk.onMessage({ type: \"wv.pause\"})", lastScript(web))
        page.resume()
        assertEquals("sdk.onMessage({ type: \"wv.resume\"})", lastScript(web))
    }

    @Test
    fun loadShowAndDestroyWebViewSessions() {
        // Creates session-1 bound to interactive-1 and loads its URL. The fourth argument is
        // evaluated only after onPageFinished, which the test calls by hand.
        ApiMngr.loadWebView("session-1", "interactive-1", "https://example.test/s1", "window.ready = 1")
        val web = ApiMngr.getWebView("session-1")!!
        assertEquals("https://example.test/s1", shadowOf(web).lastLoadedUrl)
        assertEquals("interactive-1", ApiMngr.getControllerPid("session-1"))
        shadowOf(web).webViewClient.onPageFinished(web, "https://example.test/s1")
        assertEquals("window.ready = 1", lastScript(web))

        // showWebView evaluates its script in the session and starts a GWebActivity holding that
        // very web view object, as the identity check shows.
        ApiMngr.showWebView("interactive-1", "session-1", "opened()", "session-1")
        assertEquals("opened()", lastScript(web))
        val page = openedPage()
        assertTrue(webViewIn(page.get().window.decorView) === web)
        // reportWvEvent wraps the event name as the type of an sdk.onMessage call.
        ApiMngr.reportWvEvent("session-1", "shown")
        assertEquals("sdk.onMessage({ type: \"shown\"})", lastScript(web))

        // The page is destroyed before destroyAll, after which the session lookup returns null.
        page.destroy()
        ApiMngr.destroyAll("done")
        assertNull(ApiMngr.getWebView("session-1"))
    }

    @Test
    fun retryViewReloadsAFailedPage() {
        val (page, web) = openInteractivePage()
        val url = shadowOf(web).lastLoadedUrl
        val container = page.get().window.decorView.let { viewsIn<AdContainerView>(it).single() }
        // A main-frame error with code -2 makes the container attach its failed view.
        shadowOf(web).webViewClient.onReceivedError(web, mainFrameRequest(url), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        val failed = container.failedView!!
        assertTrue(failed.parent === container)

        // Loading about:blank first means the URL proves the retry click reloaded the original
        // page; the click also detaches the failed view.
        web.loadUrl("about:blank")
        failed.performClick()
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertNull(failed.parent)
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun fileChooserResultReachesThePage() {
        val (page, web) = openInteractivePage()
        var chosen: Array<Uri>? = null
        // The chooser starts a picking activity for result with request code 10000002. A RESULT_OK
        // with a data URI reaches the page's callback as a one-item array, through the parseResult
        // shadow configured above.
        shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { chosen = it }, null)
        val request = shadowOf(page.get()).nextStartedActivityForResult
        assertEquals(10000002, request.requestCode)
        val picked = Uri.parse("content://media/external/images/1")
        shadowOf(page.get()).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), chosen)

        // Once the activity is gone, the page's request is answered with no file.
        val chooser = shadowOf(web).webChromeClient as FileChooserClient
        // activityRef is read when a chooser is requested; with it empty, the callback is answered
        // synchronously, so no looper idle is needed before the check.
        chooser.activityRef = WeakReference(null)
        var answered = false
        chooser.onShowFileChooser(web, ValueCallback { answered = it == null }, null)
        assertTrue(answered)
    }

    /**
     * A main-frame GET with no redirect, gesture or headers, for whatever URL a test passes to the
     * client's override and error paths.
     */
    private fun mainFrameRequest(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
