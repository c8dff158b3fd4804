package com.dorrezo.space

import android.os.Looper
import com.dorrezo.space.backend.BackendStub
import com.dorrezo.space.code.ActivityLifecycleTracker
import com.dorrezo.space.code.SharedState
import com.dorrezo.space.code.DeviceIdsManager
import com.dorrezo.space.code.AdIdClient
import com.dorrezo.space.code.OaidHelper
import com.dorrezo.space.utils.ContextUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class CoreInitTest : CoreTestBase() {

    @Test
    fun initSdkReachesTheListenerAndStoresThePlacements() {
        Dorrezo.setListener(Recorder())
        startActivity()
        Dorrezo.initSDK(BackendStub.APP_KEY)

        assertTrue(waitUntil { heard.isNotEmpty() })
        assertEquals(listOf("initSuccess"), heard)
        assertTrue(Dorrezo.isInit())
        val placements = ApiMngr.getPlacementMap()
        assertTrue(placements.keys.containsAll(listOf("interactive-1", "offerwall-1", "gspace-1", "banner-1")))
        assertEquals(backend.url() + "/page/banner.html", placements.getValue("banner-1").tml)
        assertTrue(placements.getValue("interactive-1").allowBack)
        assertEquals(2, ApiMngr.getPlacementModel("gspace-1"))
        assertEquals(-1, ApiMngr.getPlacementModel("nope"))
        assertEquals("offerwall-1", ApiMngr.mainOWPlacementId)
        // The config allows onInitSuccess, so it is reported once the allowed set is in place.
        assertTrue(waitUntil { backend.events.any { it.optString("event") == "onInitSuccess" } })

        // A second init after success answers success again without another request.
        heard.clear()
        Dorrezo.initSDK(BackendStub.APP_KEY)
        assertTrue(waitUntil { heard.isNotEmpty() })
        assertEquals(listOf("initSuccess"), heard)
    }

    @Test
    fun blankKeyAndServerErrorsReachOnInitFailedWithTheirCodes() {
        Dorrezo.setListener(Recorder())
        startActivity()

        Dorrezo.initSDK("   ")
        assertEquals(listOf("initFailed:0"), heard)

        var apiError: DorrezoError? = null
        ApiMngr.init(null, {}, { apiError = it })
        assertEquals(101, apiError?.code)

        // The backend refuses a key it does not know with HTTP 401.
        heard.clear()
        Dorrezo.initSDK("unknown-key")
        assertTrue(waitUntil { heard.isNotEmpty() })
        assertEquals(listOf("initFailed:705"), heard)
        assertFalse(Dorrezo.isInit())

        // A failed init can be retried with the right key.
        heard.clear()
        Dorrezo.initSDK(BackendStub.APP_KEY)
        assertTrue(waitUntil { heard.isNotEmpty() })
        assertEquals(listOf("initSuccess"), heard)
    }

    @Test
    fun initIsParkedUntilAnActivityStarts() {
        Dorrezo.setListener(Recorder())

        Dorrezo.initSDK(BackendStub.APP_KEY)
        // A second call while parked is "in progress" and neither answers nor queues again.
        Dorrezo.initSDK(BackendStub.APP_KEY)
        waitUntil(300) { false }
        assertTrue(heard.isEmpty())
        assertFalse(Dorrezo.isInit())
        assertEquals(1, ActivityLifecycleTracker.lifecycleListeners.size)

        startActivity()
        assertTrue(waitUntil { heard.isNotEmpty() })
        assertEquals(listOf("initSuccess"), heard)
        assertTrue(Dorrezo.isInit())
        assertTrue(ActivityLifecycleTracker.lifecycleListeners.isEmpty())
    }

    @Test
    fun baseProviderStartUpTracksActivitiesAndReadsTheManifestMetaData() {
        assertTrue(SharedState.sharedBundle!!.containsKey("com.google.android.gms.version"))
        val activity = startActivity()
        assertTrue(ContextUtils.getActivity() === activity)
        assertTrue(waitUntil { DeviceIdsManager.isReady() })
    }

    @Test
    fun aRepeatedPrepareIdsWaitsForItsOwnLookups() {
        assertTrue(waitUntil { DeviceIdsManager.isReady() })
        val app = RuntimeEnvironment.getApplication()
        val firstDone = AtomicBoolean()
        val secondDone = AtomicBoolean()
        val first = Thread { DeviceIdsManager.prepareIds(app) { firstDone.set(true) } }
        val second = Thread { DeviceIdsManager.prepareIds(app) { secondDone.set(true) } }
        synchronized(OaidHelper) {
            // The first call has its advertising id; its OAID step waits here.
            first.start()
            awaitState(first, Thread.State.BLOCKED)
            // The second call's advertising id waits for the service's binder, which the main
            // looper hands over.
            ReflectionHelpers.setStaticField(AdIdClient::class.java, "cachedAdInfo", null)
            second.start()
            awaitState(second, Thread.State.TIMED_WAITING)
        }
        // The first call's OAID arrives late.
        first.join()
        synchronized(OaidHelper) {
            shadowOf(Looper.getMainLooper()).idle()
            awaitState(second, Thread.State.BLOCKED)
            assertFalse(secondDone.get())
        }
        assertTrue(waitUntil { firstDone.get() && secondDone.get() })
    }

    private fun awaitState(thread: Thread, state: Thread.State) {
        val end = System.currentTimeMillis() + 10_000
        while (thread.state != state && System.currentTimeMillis() < end) Thread.sleep(5)
        assertEquals(state, thread.state)
    }
}
