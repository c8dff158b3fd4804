/*
 * Runs the banner path end to end against the run's backend server. Loading fetches a template
 * page into a web view, the page finishing makes the banner ready, and showing hands out that
 * view. Impressions, clicks, caps and destroy are then checked through listener strings,
 * CapChecker counts and the events the backend received. A WebView shadow gives views real frames
 * so that visibility can be measured. Helpers find a placement's controller in ControllerRegistry,
 * finish its page by calling the web view client, and advance the main looper so layout runs.
 * After each test every banner and every leftover banner controller is destroyed.
 */
package com.dorrezo.space.banner

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.dorrezo.space.AdSize
import com.dorrezo.space.ApiMngr
import com.dorrezo.space.CoreTestBase
import com.dorrezo.space.Dorrezo
import com.dorrezo.space.DorrezoError
import com.dorrezo.space.code.BannerRegistry
import com.dorrezo.space.code.CapChecker
import com.dorrezo.space.code.ControllerRegistry
import com.dorrezo.space.code.JsBridge
import com.dorrezo.space.component.GWebActivity
import com.dorrezo.space.web.BaseWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.time.Duration
import com.dorrezo.space.code.BannerAd as BannerController

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BannerTest.SizedWebView::class])
class BannerTest : CoreTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Robolectric's web view has no engine, and the engine is what gives a WebView its frame on
     * layout; this lets the plain View do it, so a banner gets its size on screen.
     */
    @Implements(WebView::class)
    class SizedWebView : ShadowWebView() {
        @RealObject
        private lateinit var realView: WebView

        @ForType(View::class)
        interface ViewFrame {
            @Direct
            fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
        }

        // The @Direct call runs View's own setFrame on the real object, skipping the shadow, so
        // layout gives the web view its bounds.
        @Implementation
        protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
            reflector(ViewFrame::class.java, realView).setFrame(left, top, right, bottom)
    }

    @After
    fun dropBanners() {
        // Banners still registered by placement id are destroyed through the public API first.
        BannerRegistry.banners.keys.forEach { Dorrezo.destroyBanner(it) }
        // Pages a failed test left behind must not pass for the next test's.
        ControllerRegistry.getControllerMap().values.filterIsInstance<BannerController>().forEach { it.destroy() }
    }

    /** The banner page the SDK is loading for [pid], once its template url is loaded. */
    private fun pageOf(pid: String): BaseWebView {
        var web: BaseWebView? = null
        waitUntil {
            // BannerController is the code package's BannerAd renamed on import; a controller
            // counts only once its web view has been given a URL, and if none appears in 10 s the
            // !! below throws.
            web = ControllerRegistry.getControllerMap().values.filterIsInstance<BannerController>()
                .firstOrNull { it.placementId == pid && shadowOf(it.webView).lastLoadedUrl != null }?.webView
            web != null
        }
        return web!!
    }

    /** The web engine finishes loading the page. */
    private fun finishLoading(web: BaseWebView) =
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)

    private fun readyBanner(pid: String, size: AdSize?): BaseWebView {
        // Load, wait for the template page, then finish it, leaving the banner ready.
        Dorrezo.loadBanner(pid, size)
        return pageOf(pid).also { finishLoading(it) }
    }

    private fun hostShowing(view: View): Activity = startActivity().apply {
        // The view becomes the activity's only content inside a FrameLayout, and frames() runs
        // layout so it gets its size.
        setContentView(FrameLayout(this).apply { addView(view) })
        frames()
    }

    /** Lets the main looper's clock run, so layout passes happen. */
    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** The events of [pid] the backend got (a late one from the test before may also be there). */
    private fun eventsNamed(name: String, pid: String) =
        backend.events.filter { it.optString("event") == name && it.optString("pid") == pid }

    @Test
    fun loadBanner_loadsTheTemplatePage_andItsLoadMakesTheBannerReady() {
        initialised()
        Dorrezo.loadBanner("banner-1", AdSize.BANNER)
        val web = pageOf("banner-1")
        // single() also shows that exactly one load request for this placement was sent since the
        // records were cleared.
        assertEquals("banner-1", backend.loads.single().getString("pid"))
        val url = shadowOf(web).lastLoadedUrl
        // AdSize.BANNER goes into the page URL as 320x50.
        assertTrue(url, url.startsWith(backend.url() + "/page/banner.html") && "adsize=320x50" in url)
        assertFalse(Dorrezo.isBannerReady("banner-1"))
        assertTrue(heard.isEmpty())

        finishLoading(web)
        // The banner's ready callback arrives as onIconReady.
        assertEquals(listOf("iconReady:banner-1"), heard)
        assertTrue(Dorrezo.isBannerReady("banner-1"))
        assertTrue(Dorrezo.isIconReady("banner-1"))
        assertTrue(waitUntil { eventsNamed("onBannerReady", "banner-1").isNotEmpty() })
    }

    @Test
    fun showBanner_givesTheSizedView_andOnceVisibleRecordsOneImpression() {
        initialised()
        val web = readyBanner("banner-1", AdSize.MEDIUM_RECTANGLE)
        val view = Dorrezo.showBanner("banner-1")!!
        // The shown view is the same web view that loaded the page, sized in pixels from the ad
        // size.
        assertSame(web, view)
        assertEquals(AdSize.MEDIUM_RECTANGLE.getWidthInPixels(app), view.layoutParams.width)
        assertEquals(AdSize.MEDIUM_RECTANGLE.getHeightInPixels(app), view.layoutParams.height)
        // showBanner alone counts no impression; that waits until the view is laid out on screen.
        assertEquals(0, CapChecker.getImpressionCount("banner-1"))

        hostShowing(view)
        // Only view events of this size are taken, since a previous test's late events may share
        // the placement id.
        val shown = { eventsNamed("baView", "banner-1").map { it.getJSONObject("data") }.filter { it.getString("adsize") == "300x250" } }
        assertTrue(waitUntil { shown().isNotEmpty() })
        assertEquals(51, shown().single().getInt("tid"))
        // Later layouts of the same show do not count again.
        view.requestLayout()
        // Laying out the same shown view again must add neither an impression nor a view event.
        frames()
        assertEquals(1, CapChecker.getImpressionCount("banner-1"))
        assertEquals(1, shown().size)
    }

    @Test
    fun aBannerOffScreen_countsOnlyOnceScrolledIntoView() {
        initialised()
        val view = readyBanner("banner-1", AdSize.BANNER).let { Dorrezo.showBanner("banner-1")!! }
        val scroll = ScrollView(app)
        startActivity().setContentView(scroll.apply {
            addView(LinearLayout(app).apply {
                orientation = LinearLayout.VERTICAL
                // A 5000-pixel spacer puts the banner below the visible part, so layout alone
                // records no impression.
                addView(View(app), ViewGroup.LayoutParams(10, 5000))
                addView(view)
            })
        })
        frames()
        assertEquals(0, CapChecker.getImpressionCount("banner-1"))

        // Scrolling by the spacer's height brings the banner into view.
        scroll.scrollTo(0, 5000)
        // Robolectric draws no frames; the draw pass is where a scroll is told to the tree's observers.
        ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged")
            .apply { isAccessible = true }.invoke(scroll.viewTreeObserver)
        assertTrue(waitUntil { CapChecker.getImpressionCount("banner-1") == 1 })
    }

    @Test
    fun aClickReachesOnIconClick_andAFullScreenClickOpensTheFullScreenAd() {
        initialised()
        val web = readyBanner("banner-1", AdSize.BANNER)
        hostShowing(Dorrezo.showBanner("banner-1")!!)
        heard.clear()

        val link = object : WebResourceRequest {
            // A main-frame GET with a user gesture, like a tap on a link in the page.
            override fun getUrl() = Uri.parse("https://example.com/offer")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The web view client's override handles the link, and it reaches the listener as
        // onIconClick.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link)
        assertEquals(listOf("iconClick:banner-1"), heard)

        // The page asks for the full-screen ad through the bridge, as its script would.
        (shadowOf(web).getJavascriptInterface("sdk") as JsBridge).executeM("""{"data":{"m":"fullScreen"},"cb":"cb1"}""")
        // The fullScreen bridge call counts as a second click and starts GWebActivity with this
        // placement id.
        assertTrue(waitUntil { heard.size == 2 })
        assertEquals("iconClick:banner-1", heard[1])
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(GWebActivity::class.java.name, opened.component?.className)
        assertEquals("banner-1", opened.getStringExtra("PlacementId"))
    }

    @Test
    fun failuresReachTheFailureCallbacks() {
        initialised()
        // Four failures arrive in call order: load and show of an empty placement id, with an
        // empty id in the strings, then showing an icon never loaded, then loading an icon for a
        // placement without a template page.
        Dorrezo.loadBanner("")
        assertNull(Dorrezo.showBanner(""))
        assertFalse(Dorrezo.isBannerReady(""))
        // Never loaded, and a placement without a template page.
        assertNull(Dorrezo.showIcon("banner-1"))
        Dorrezo.loadIcon("interactive-1")
        waitUntil { heard.size == 4 }
        assertEquals(listOf("iconLoadFailed:", "iconShowFailed:", "iconShowFailed:banner-1", "iconLoadFailed:interactive-1"), heard)

        // Loaded but its page not finished yet.
        heard.clear()
        // A null size still loads the page; until it finishes, show fails and an
        // onBannerShowFailed event reaches the backend.
        Dorrezo.loadBanner("banner-1", null)
        pageOf("banner-1")
        assertNull(Dorrezo.showBanner("banner-1"))
        assertEquals(listOf("iconShowFailed:banner-1"), heard)
        assertTrue(waitUntil { eventsNamed("onBannerShowFailed", "banner-1").isNotEmpty() })
    }

    @Test
    fun theShowCapRefusesTheShowAndTheNextLoad() {
        initialised()
        readyBanner("banner-capped", AdSize.BANNER)
        // The placement's one show a day is used up.
        CapChecker.recordCap(ApiMngr.getPlacement("banner-capped"))
        heard.clear()
        assertNull(Dorrezo.showBanner("banner-capped"))
        assertEquals(listOf("iconShowFailed:banner-capped"), heard)

        Dorrezo.destroyBanner("banner-capped")
        // After destroy, reloading the capped placement fails without a new request, since the
        // backend still has only one load for it; the reported show failure carries code 703.
        Dorrezo.loadBanner("banner-capped", AdSize.BANNER)
        assertTrue(waitUntil { heard.size == 2 })
        assertEquals("iconLoadFailed:banner-capped", heard[1])
        assertEquals(1, backend.loads.count { it.optString("pid") == "banner-capped" })
        assertTrue(waitUntil { eventsNamed("onBannerShowFailed", "banner-capped").isNotEmpty() })
        assertEquals(703, eventsNamed("onBannerShowFailed", "banner-capped").single().getInt("code"))
    }

    @Test
    fun destroyBanner_removesItAndReleasesItsPage() {
        initialised()
        val web = readyBanner("banner-1", AdSize.BANNER)
        Dorrezo.destroyBanner("banner-1")
        assertFalse(Dorrezo.isBannerReady("banner-1"))
        // destroy releases the web view and drops its controller from the registry, so a later
        // show fails.
        assertTrue(shadowOf(web).wasDestroyCalled())
        assertTrue(ControllerRegistry.getControllerMap().values.none { it.webView === web })
        heard.clear()
        assertNull(Dorrezo.showBanner("banner-1"))
        assertEquals(listOf("iconShowFailed:banner-1"), heard)
    }

    @Test
    fun theBannerAdView_inAHostLayout_loadsShowsAndTellsItsOwnListener() {
        initialised()
        val told = mutableListOf<String>()
        val host = startActivity()
        // The view form of a banner, reporting to its own listener rather than the SDK-wide one.
        val banner = BannerAd(host, "banner-1")
        banner.setAdListener(object : BannerAdListener {
            override fun onBannerClick(pid: String?) { told += "click:$pid" }
            override fun onBannerLoadFailed(pid: String?, error: DorrezoError?) { told += "loadFailed:$pid" }
            override fun onBannerReady(pid: String?) { told += "ready:$pid" }
            override fun onBannerShowFailed(pid: String?, error: DorrezoError?) { told += "showFailed:$pid" }
            override fun onBannerShowed(pid: String?) { told += "showed:$pid" }
        })
        banner.setAdSize(AdSize.LARGE_BANNER)
        host.setContentView(banner)
        banner.load()
        finishLoading(pageOf("banner-1"))
        assertEquals(listOf("ready:banner-1"), told)
        assertTrue(banner.isReady)

        // show() returns the view itself, which then holds the web view as its first child.
        assertSame(banner, banner.show())
        frames()
        val web = banner.getChildAt(0) as BaseWebView
        // The child's height is LARGE_BANNER's height in pixels.
        assertEquals(AdSize.LARGE_BANNER.getHeightInPixels(app), web.layoutParams.height)
        assertTrue(waitUntil { told.size == 2 })
        assertEquals("showed:banner-1", told[1])
        // The host's own listener hears nothing of a view's banner.
        assertTrue(heard.isEmpty())

        banner.destroy()
        // destroy empties the view and destroys its web view.
        assertEquals(0, banner.childCount)
        assertTrue(shadowOf(web).wasDestroyCalled())
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun adSize_pixelAndSmartBannerRules() {
        // 3 pixels a dp on this screen, 1080 pixels wide.
        assertEquals(960, AdSize.BANNER.getWidthInPixels(app))
        // BANNER is 320 by 50 dp, so at 3 pixels a dp it is 960 by 150 pixels.
        assertEquals(150, AdSize.BANNER.getHeightInPixels(app))
        // A width of -1 takes the full screen width of 1080 and a height of -2 gives 150, that is
        // 50 dp; other negatives such as -3 and -4 give -1.
        val smart = AdSize(-1, -2)
        assertEquals(1080, smart.getWidthInPixels(app))
        assertEquals(150, smart.getHeightInPixels(app))
        assertEquals(-1, AdSize(-3, -4).getWidthInPixels(app))
        assertEquals(-1, AdSize(-3, -4).getHeightInPixels(app))

        // After resize, the smart size formats in dp as 360x50, with 360 the screen's width in dp.
        smart.resize()
        assertEquals("360x50", smart.format())
        // Zero by zero counts as valid; INVALID and null do not.
        assertTrue(AdSize.isValidAdSize(AdSize(0, 0)))
        assertFalse(AdSize.isValidAdSize(AdSize.INVALID))
        assertFalse(AdSize.isValidAdSize(null))
    }
}
