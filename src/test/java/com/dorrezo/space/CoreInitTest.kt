package com.dorrezo.space

import com.dorrezo.space.backend.BackendStub
import com.dorrezo.space.code.ActivityLifecycleTracker
import com.dorrezo.space.code.SharedState
import com.dorrezo.space.code.DeviceIdsManager
import com.dorrezo.space.utils.ContextUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
}
