package com.dorrezo.space

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import com.dorrezo.space.backend.BackendStub
import com.dorrezo.space.code.AdLoader
import com.dorrezo.space.code.AdResult
import com.dorrezo.space.code.CapChecker
import com.dorrezo.space.code.ListenerDispatcher
import com.dorrezo.space.code.SharedState
import com.dorrezo.space.core.EventManager
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class CoreApiTest : CoreTestBase() {

    @Test
    fun callbackAndListenerShareOneSlotAndTheWrapperMapsEvents() {
        val calls = CopyOnWriteArrayList<String>()
        val callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DorrezoCallback::class.java)) { _, m, args ->
            calls += m.name + (args?.joinToString(",", "(", ")") { (it as? DorrezoError)?.code?.toString() ?: "$it" } ?: "")
            null
        } as DorrezoCallback

        Dorrezo.setListener(Recorder())
        Dorrezo.setCallback(callback)
        ListenerDispatcher.notifyBannerReady("b", null)
        ListenerDispatcher.notifyBannerLoadFailed("b", DorrezoError(702, "x"), null)
        ListenerDispatcher.notifyBannerClick("b", null)
        ListenerDispatcher.notifyInteractiveOpen("i")
        ListenerDispatcher.notifyInteractiveOpenFailed("i", DorrezoError(302, "x"))
        ListenerDispatcher.notifyInteractiveClose("i")
        ListenerDispatcher.notifyOfferWallOpen("o")
        ListenerDispatcher.notifyGSpaceClose("g")
        ListenerDispatcher.notifyUserInteraction("g", "play")
        ListenerDispatcher.notifyInitFailed(DorrezoError(705, "x"))
        assertEquals(
            listOf(
                "onBannerReady(b)", "onBannerLoadFailed(b,702)", "onBannerClick(b)", "onInterstitialOpen(i)",
                "onInterstitialOpenFailed(i,302)", "onInterstitialClose(i)", "onOfferWallOpen(o)", "onGSpaceClose(g)",
                "onUserInteraction(g,play)", "onInitFailed(705)"
            ), calls
        )
        assertTrue(heard.isEmpty())

        // The last setter wins, and setCallback(null) empties the slot whoever filled it.
        Dorrezo.setListener(Recorder())
        ListenerDispatcher.notifyInteractiveOpen("i")
        assertEquals(listOf("interactiveOpen:i"), heard)
        Dorrezo.setCallback(null)
        ListenerDispatcher.notifyInteractiveOpen("i")
        assertEquals(1, heard.size)
        assertEquals(10, calls.size)
    }

    @Test
    fun userIdConsentDebugAndVersion() {
        assertEquals("", Dorrezo.getUserId())
        Dorrezo.setUserId("user-1")
        assertEquals("user-1", Dorrezo.getUserId())

        // Once init has stored an okid, a new user id is sent to /cdid.
        initialised()
        Dorrezo.setUserId("user-2")
        assertTrue(waitUntil { backend.cdids.isNotEmpty() })
        assertEquals(listOf("user-2"), backend.cdids.map { it.optString("cdid") })
        assertEquals("okid-demo", backend.cdids[0].optString("okid"))

        assertFalse(Dorrezo.getUserConsent())
        Dorrezo.setUserConsent(true)
        assertTrue(Dorrezo.getUserConsent())
        // A later denial is stored too and read back as no consent.
        Dorrezo.setUserConsent(false)
        assertFalse(Dorrezo.getUserConsent())

        assertEquals("3.4.0", Dorrezo.getVersion())
        Dorrezo.debug(true)
        assertTrue(com.dorrezo.space.code.DevLogFlags.isDebugEnabled())
        Dorrezo.debug(false)
        assertFalse(com.dorrezo.space.code.DevLogFlags.isDebugEnabled())
    }

    @Test
    fun postDownloadHostAndMediationSettings() {
        initialised()
        val reply = ApiMngr.post(ApiMngr.host + "/lad", ApiMngr.requestHeader, JSONObject().put("pid", "interactive-1"))!!
        assertEquals(200, reply.code)
        assertEquals(11, reply.getJSONObjectResponse()!!.optInt("tid"))
        assertEquals(0, reply.getJSONObjectResponse()!!.optInt("code"))

        val file = File(RuntimeEnvironment.getApplication().cacheDir, "page.html")
        assertEquals(200, ApiMngr.download(backend.url() + "/page/banner.html", file)?.code)
        assertTrue(file.readText().contains("Banner"))
        assertNull(ApiMngr.download(backend.url() + "/page/missing.html", File(file.parent, "missing.html")))

        // An error reply without a body still comes back with its status.
        val bare = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        bare.createContext("/") { it.requestBody.readBytes(); it.sendResponseHeaders(503, -1); it.close() }
        bare.start()
        assertEquals(503, ApiMngr.post("http://127.0.0.1:${bare.address.port}/lad", ApiMngr.requestHeader, JSONObject())?.code)
        bare.stop(0)

        // The mediation source goes out with each load request.
        ApiMngr.setMediationSource("max")
        assertEquals("max", ApiMngr.mediationSource)
        load("interactive-1")
        assertEquals("max", backend.loads.last().getJSONObject("data").getString("ms"))

        // Without a host the SDK falls back to its own backend address.
        ApiMngr.setHost(null)
        assertFalse(ApiMngr.host.contains("127.0.0.1"))
        assertTrue(ApiMngr.host.startsWith("https://"))
    }

    @Test
    fun onlyEventsTheConfigAllowsAreReported() {
        initialised()
        waitUntil { backend.events.isNotEmpty() }
        backend.events.clear()

        ListenerDispatcher.notifyInteractiveOpen("interactive-1")
        ListenerDispatcher.notifyGSpaceOpenFailed("gspace-1", DorrezoError(602, "No module"))
        EventManager.reportEvent("interactive-1", "notInConfig")
        EventManager.reportEventWithData("banner-1", "baView", JSONObject().put("ratio", 0.5))
        assertTrue(waitUntil { backend.events.size >= 3 })
        waitUntil(300) { false }

        val byName = backend.events.associateBy { it.getString("event") }
        assertEquals(setOf("onInteractiveOpen", "onGSpaceFailed", "baView"), byName.keys)
        assertEquals("interactive-1", byName.getValue("onInteractiveOpen").getString("pid"))
        assertEquals(602, byName.getValue("onGSpaceFailed").getInt("code"))
        assertEquals("No module", byName.getValue("onGSpaceFailed").getString("msg"))
        assertEquals(0.5, byName.getValue("baView").getJSONObject("data").getDouble("ratio"), 0.0)
    }

    @Test
    fun loadIntervalAndShowCapRules() {
        initialised()
        // fi = 60: a second load within 60 s of the last one is refused, an older one is not.
        assertEquals("ok:13", load("interactive-interval"))
        assertEquals("failed:701", load("interactive-interval"))
        CapChecker.saveRecord("interactive-interval", CapChecker.getRecord("interactive-interval").apply {
            lastLoadTime = System.currentTimeMillis() - 61_000
        })
        assertEquals("ok:13", load("interactive-interval"))

        // fc = 1 per fu = 24 hours: one counted show caps it; a show older than that does not.
        val capped = ApiMngr.getPlacement("interactive-capped")!!
        assertEquals("ok:12", load("interactive-capped"))
        assertFalse(CapChecker.isShowCapped(capped))
        CapChecker.recordCap(capped)
        assertTrue(CapChecker.isCapped(capped))
        assertEquals("failed:703", load("interactive-capped"))
        CapChecker.saveRecord("interactive-capped", CapChecker.getRecord("interactive-capped").apply {
            shows[0] = System.currentTimeMillis() - 25 * 3_600_000L
        })
        assertFalse(CapChecker.isShowCapped(capped))

        // Placements without fc are never capped; impressions count per placement and go with loads.
        assertFalse(CapChecker.isShowCapped(ApiMngr.getPlacement("interactive-1")))
        CapChecker.recordImpression(ApiMngr.getPlacement("banner-1"))
        CapChecker.recordImpression(ApiMngr.getPlacement("banner-1"))
        assertEquals(2, CapChecker.getImpressionCount("banner-1"))
        load("banner-1")
        assertEquals(2, backend.loads.last().getInt("impt"))
        assertEquals(2, backend.loads.last().getInt("bImpt"))
        // A show is an impression: the interactive's counted show goes out as iImpt, and one banner
        // impression uses up a banner's cap of one show.
        assertEquals(1, backend.loads.last().getInt("iImpt"))
        CapChecker.recordImpression(ApiMngr.getPlacement("banner-capped"))
        assertTrue(CapChecker.isShowCapped(ApiMngr.getPlacement("banner-capped")))
    }

    @Test
    fun deviceHelpers() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(ApiMngr.isScreenOn(app))
        shadowOf(app.getSystemService(PowerManager::class.java)).turnScreenOn(false)
        assertFalse(ApiMngr.isScreenOn(app))

        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_IGNORED)
        assertFalse(ApiMngr.hasUsagePermission(app))
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        assertTrue(ApiMngr.hasUsagePermission(app))
        assertFalse(ApiMngr.hasUsagePermission(null))

        // An app that is not installed is not opened; an installed one starts from its launcher entry.
        assertFalse(ApiMngr.openAppWithPkgName(app, "com.example.game"))
        val main = ComponentName("com.example.game", "com.example.game.Main")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(main)
            addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        assertTrue(ApiMngr.openAppWithPkgName(app, "com.example.game"))
        assertEquals(main, shadowOf(app).nextStartedActivity.component)

        // On a device of no listed vendor the permission page is the app's settings page.
        ApiMngr.openPermissionSettings()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
    }

    @Test
    fun baseRequestFieldsCarryTheIdsTheHostAllows() {
        initialised()
        Dorrezo.setUserId("user-9")
        val first = ApiMngr.gsBaseRequestFields()
        val second = ApiMngr.gsBaseRequestFields()
        assertEquals(BackendStub.APP_KEY, first.getString("appk"))
        assertEquals("okid-demo", first.getString("okid"))
        assertEquals("user-9", first.getString("cdid"))
        assertEquals(RuntimeEnvironment.getApplication().packageName, first.getString("bundle"))
        // The install's uid and the process's session id are kept from request to request.
        assertEquals(first.getString("uid"), second.getString("uid"))
        assertEquals(first.getString("session"), second.getString("session"))
        assertEquals("test-gaid", first.optString("did"))

        // A host whose manifest turns AD_ID off sends no advertising id until the user consents.
        SharedState.sharedBundle = Bundle().apply { putBoolean("com.dorrezo.space.permission.AD_ID", false) }
        assertFalse(ApiMngr.gsBaseRequestFields().has("did"))
        Dorrezo.setUserConsent(true)
        assertEquals("test-gaid", ApiMngr.gsBaseRequestFields().optString("did"))
    }

    /** Loads the placement's ad and answers "ok:tid" or "failed:code". */
    private fun load(pid: String): String {
        var result: String? = null
        AdLoader(pid, null).loadAd({ r: AdResult? -> result = "ok:${r?.tid}" }, { e -> result = "failed:${e.code}" })
        waitUntil { result != null }
        return result!!
    }
}
