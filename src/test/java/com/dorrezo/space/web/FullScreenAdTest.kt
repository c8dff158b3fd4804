/*
 * Drives the SDK's full-screen entry points as a host app would, then checks which page the
 * started GWebActivity loads and the ordered events collected in heard. Each test makes a Dorrezo
 * call and then uses openedPage to build the activity the SDK asked for, because under Robolectric
 * a started intent is only recorded and nothing runs it. Failures surface only as ...OpenFailed
 * entries carrying an error code, so most assertions compare the whole heard list, order included.
 * The last test works below the public calls and takes an InterstitialAd object through load,
 * placement, blank and destroy.
 */
package com.dorrezo.space.web

import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.dorrezo.space.ApiMngr
import com.dorrezo.space.Dorrezo
import com.dorrezo.space.code.CloseButton
import com.dorrezo.space.interstitial.InterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FullScreenAdTest : WebTestBase() {

    @Test
    fun openInteractive_showsThePlacementPage_andTheCloseButtonClosesIt() {
        Dorrezo.openInteractive("interactive-1")
        // openedPage has to follow the open call, because it consumes the intent that call
        // recorded.
        val page = openedPage()
        val web = webViewIn(page.get().window.decorView)!!
        // The loaded URL doubles as the assertion message, so a failure shows what the page
        // actually loaded.
        assertTrue(shadowOf(web).lastLoadedUrl, shadowOf(web).lastLoadedUrl.contains("/page/interactive.html"))
        assertEquals(listOf("interactiveOpen:interactive-1"), heard)

        // single() also checks that the page holds exactly one close button.
        val close = viewsIn<CloseButton>(page.get().window.decorView).single()
        assertEquals(View.GONE, close.visibility)
        // The button stays GONE until the main looper's clock is moved five seconds on; only then
        // is it VISIBLE and worth clicking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(View.VISIBLE, close.visibility)
        close.performClick()
        // isFinishing is checked because finish() only marks the activity here, and no further
        // lifecycle steps run.
        assertTrue(page.get().isFinishing)
        assertEquals(listOf("interactiveOpen:interactive-1", "interactiveClose:interactive-1"), heard)
    }

    @Test
    fun back_closesAPageThatAllowsIt_andOtherwiseOnlyTellsThePage() {
        // On interactive-capped, back leaves the activity open and instead evaluates a
        // wv.onBackPress message in the page.
        Dorrezo.openInteractive("interactive-capped")
        val kept = openedPage()
        kept.get().onBackPressed()
        assertFalse(kept.get().isFinishing)
        assertEquals("sdk.onMessage({ type: \"wv.onBackPress\"})", lastScript(webViewIn(kept.get().window.decorView)!!))

        // On interactive-1, back finishes the page, and its close event becomes the last entry
        // heard.
        Dorrezo.openInteractive("interactive-1")
        val page = openedPage()
        page.get().onBackPressed()
        assertTrue(page.get().isFinishing)
        assertEquals("interactiveClose:interactive-1", heard.last())
    }

    @Test
    fun openInteractive_failuresReachOpenFailed() {
        // Cases in order: an unknown id, an offer wall id passed as interactive, a first
        // showInterstitial that opens a page, and a second showInterstitial of the same id after
        // that page was built. All failures carry 704, and showInterstitial reports through the
        // interactive callbacks.
        Dorrezo.openInteractive("no-such-id")
        Dorrezo.openInteractive("offerwall-1")
        Dorrezo.showInterstitial("interactive-1")
        openedPage()
        Dorrezo.showInterstitial("interactive-1")
        assertEquals(
            listOf(
                "interactiveOpenFailed:no-such-id:704", "interactiveOpenFailed:offerwall-1:704",
                "interactiveOpen:interactive-1", "interactiveOpenFailed:interactive-1:704",
            ), heard
        )
        // fc 1 in fu 24 hours: the first show counts, the second is capped
        heard.clear()
        // The capped failure carries 703 rather than 704, so capping can be told apart from an
        // unknown or wrong placement.
        Dorrezo.openInteractive("interactive-capped")
        Dorrezo.openInteractive("interactive-capped")
        assertEquals(listOf("interactiveOpenFailed:interactive-capped:703"), heard)
    }

    @Test
    fun readiness_followsThePlacementAndItsAd() {
        // Each id is ready under its own kind, and interactive-1 also counts for interstitials; an
        // unknown, null or empty id gives false rather than throwing.
        assertTrue(Dorrezo.isInteractiveReady("interactive-1"))
        assertTrue(Dorrezo.isInterstitialReady("interactive-1"))
        assertTrue(Dorrezo.isOfferWallReady("offerwall-1"))
        assertTrue(Dorrezo.isGSpaceReady("gspace-1"))
        assertFalse(Dorrezo.isInteractiveReady("no-such-id"))
        assertFalse(Dorrezo.isOfferWallReady(null))
        assertFalse(Dorrezo.isGSpaceReady(""))
    }

    @Test
    fun offerWallAndGSpace_openAndCloseWithTheirOwnEvents_andGSpaceCloseEndsItsSessions() {
        Dorrezo.openOfferWall("offerwall-1")
        // Back closes an offer wall at once and adds its close event.
        openedPage().get().onBackPressed()
        Dorrezo.openGSpace("gspace-1")
        val space = openedPage()
        // A session loaded under the GSpace placement id is removed when that GSpace page closes,
        // so getWebView returns null afterwards.
        ApiMngr.loadWebView("session-1", "gspace-1", "https://example.test/session", null)
        assertTrue(ApiMngr.getWebView("session-1") != null)
        space.get().onBackPressed()
        assertNull(ApiMngr.getWebView("session-1"))
        assertEquals(
            listOf("offerWallOpen:offerwall-1", "offerWallClose:offerwall-1", "gSpaceOpen:gspace-1", "gSpaceClose:gspace-1"),
            heard
        )

        heard.clear()
        // Kinds are checked, so a GSpace id passed to openOfferWall fails with 704; an unknown id
        // fails the same way even when extra is passed.
        Dorrezo.openOfferWall("gspace-1")
        Dorrezo.openGSpace("no-such-id", "extra")
        assertEquals(listOf("offerWallOpenFailed:gspace-1:704", "gSpaceOpenFailed:no-such-id:704"), heard)
    }

    @Test
    fun fragmentCalls_returnFragmentsThatShowThePageInAFragmentActivity() {
        // The fragment calls return Fragment objects instead of a started page, so the test hosts
        // them in a set-up FragmentActivity of its own.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragments = listOf<Fragment>(
            Dorrezo.showInteractiveInFragment("interactive-1")!!,
            Dorrezo.showOfferWallInFragment("offerwall-1"),
            Dorrezo.showGSpaceInFragment("gspace-1", "extra"),
        )
        val pages = fragments.map { fragment ->
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
            shadowOf(webViewIn(fragment.requireView())!!).lastLoadedUrl
        }
        // zip pairs each loaded URL with its expected page name; the whole list is the message on
        // failure.
        assertTrue(pages.toString(), pages.zip(listOf("interactive", "offerwall", "gspace")).all { (url, name) -> url.contains("/page/$name.html") })
        assertEquals(listOf("interactiveOpen:interactive-1", "offerWallOpen:offerwall-1", "gSpaceOpen:gspace-1"), heard)

        // an unknown id: no interactive fragment; the offer wall call still returns one, showing nothing
        heard.clear()
        assertNull(Dorrezo.showInterstitialInFragment("no-such-id"))
        val empty = Dorrezo.showOfferWallInFragment("no-such-id")
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, empty).commitNow()
        assertNull(webViewIn(empty.requireView()))
        assertEquals(listOf("interactiveOpenFailed:no-such-id:704", "offerWallOpenFailed:no-such-id:704"), heard)
    }

    @Test
    fun fullScreenAdMethods_loadTheCampaignIntoThePage_andTearDown() {
        // loadAd has to finish first (waitUntil polls the flag). Then the callback, display info
        // and loadPlacement set up a controller web view, registered in ApiMngr under
        // getControllerId.
        val ad = InterstitialAd("interactive-1")
        var loaded = false
        ad.loadAd({ loaded = true }, { throw AssertionError(it.toString()) })
        waitUntil { loaded }
        var pageLoaded = false
        ad.setWebControllerCallback({ pageLoaded = true }, { throw AssertionError(it.toString()) })
        ad.setDisplayInfo(null, null)
        ad.loadPlacement()
        val id = ad.getControllerId()!!
        val web = ApiMngr.getWebView(id)!!
        val url = shadowOf(web).lastLoadedUrl
        // Both query values must appear in the placement URL.
        assertTrue(url, url.contains("tid=11") && url.contains("cids=101"))
        // onPageFinished is called by hand because Robolectric loads nothing; that call is what
        // fires the page-loaded callback.
        shadowOf(web).webViewClient.onPageFinished(web, url)
        assertTrue(pageLoaded)

        // loadBlank keeps the same web view and points it at about:blank. After destroy, the test
        // idles the main looper before checking, since the removal and the web view's destroy are
        // only seen after that.
        ad.loadBlank()
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
        ad.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ApiMngr.getWebView(id))
        assertTrue(shadowOf(web).wasDestroyCalled())
    }
}
