/*
 * Sets up and tears down the SDK's process-wide state around every Robolectric test, so each test
 * begins with a just-created app whose SDK start-up has run but which has not been initialised.
 * Before each test it clears static SDK state and points the SDK at the new application. It then
 * registers a Binder that answers advertising-id requests, creates the SDK's content provider and
 * polls until start-up publishes its shared bundle. Last, it aims the API at the one backend
 * server kept for the run and empties that server's records. Subclasses call initialised() to
 * initialise with a listener whose callbacks become strings in heard, and waitUntil() to poll
 * while the main looper keeps running.
 */
package com.dorrezo.space

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Parcel
import android.os.Looper
import com.dorrezo.space.backend.BackendStub
import com.dorrezo.space.code.ActivityLifecycleTracker
import com.dorrezo.space.code.AppRefHolder
import com.dorrezo.space.code.IdStorage
import com.dorrezo.space.code.InitManager
import com.dorrezo.space.code.ListenerDispatcher
import com.dorrezo.space.code.SharedState
import com.dorrezo.space.component.BaseProvider
import com.dorrezo.space.core.EventManager
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.ref.SoftReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A host app whose SDK starts fresh for every test (Robolectric gives each test a new application,
 * while the SDK's objects live for the whole run, and creates a provider only when asked); its
 * listener writes what it hears into [heard].
 */
abstract class CoreTestBase {
    /**
     * A copy-on-write list, so listener callbacks can append from any thread while a test reads or
     * iterates it; entries look like "iconReady:banner-1".
     */
    protected val heard = CopyOnWriteArrayList<String>()

    @Before
    fun freshSdk() {
        resetSdk()
        val app = RuntimeEnvironment.getApplication()
        AppRefHolder.applicationRef = SoftReference(app)
        // The test device has Play services' advertising id service (without it every request
        // waits seconds for a binder that never comes).
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(GAID_ACTION).setPackage("com.google.android.gms"),
            ComponentName("com.google.android.gms", "AdvertisingIdService"), GaidService
        )
        // The app's process starts: the system creates the SDK's provider, whose start-up work
        // (tracker, meta-data, device ids) runs off the main thread.
        SharedState.sharedBundle = null
        // The bundle was set to null just before, so the wait below passes only once this test's
        // provider start-up has set it, not on a bundle left from an earlier test.
        Robolectric.setupContentProvider(BaseProvider::class.java)
        check(waitUntil { SharedState.sharedBundle != null }) { "SDK start-up did not run" }
        // The server is created once per run by the lazy companion property, so every test points
        // the API at its URL again; this also undoes a host that an earlier test changed.
        ApiMngr.setHost(backend.url())
        // Emptying the server's records makes assertions count only this test's requests.
        backend.events.clear(); backend.cdids.clear(); backend.loads.clear()
    }

    @After
    fun leaveSdk() = resetSdk()

    private fun resetSdk() {
        // Init status and the pending flag go back to their start values, so a test that never
        // calls initialised() sees the SDK uninitialised.
        InitManager.initStatus = -1
        InitManager.pendingInit = false
        ActivityLifecycleTracker.lifecycleListeners.clear()
        ActivityLifecycleTracker.currentActivity = null
        AppRefHolder.activityRef = null
        IdStorage.okidStored = false
        EventManager.setAllowedEvents(emptySet())
        ListenerDispatcher.listener = null
        ApiMngr.setMediationSource(null)
    }

    protected fun startActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Starts an activity and initialises the SDK against the backend stand-in, listening. */
    protected fun initialised() {
        Dorrezo.setListener(Recorder())
        startActivity()
        Dorrezo.initSDK(BackendStub.APP_KEY)
        waitUntil { "initSuccess" in heard }
        // Clearing after init leaves heard with only the callbacks the test itself causes.
        heard.clear()
    }

    /**
     * Polls condition every 20 ms for up to millis, running due main-looper tasks between polls so
     * work posted to the main thread can finish; returns the condition's last value, so a timeout
     * gives false instead of throwing.
     */
    protected fun waitUntil(millis: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Checked once more after the loop, so a condition met right at the deadline still counts.
        return condition()
    }

    /**
     * Failure entries keep the placement id but drop the error, except init failure, which records
     * the error code.
     */
    protected inner class Recorder : DorrezoListener {
        override fun onInitSuccess() { heard += "initSuccess" }
        override fun onInitFailed(error: DorrezoError) { heard += "initFailed:${error.code}" }
        override fun onIconReady(placementId: String) { heard += "iconReady:$placementId" }
        override fun onIconLoadFailed(placementId: String, error: DorrezoError) { heard += "iconLoadFailed:$placementId" }
        override fun onIconShowFailed(placementId: String, error: DorrezoError) { heard += "iconShowFailed:$placementId" }
        override fun onIconClick(placementId: String) { heard += "iconClick:$placementId" }
        override fun onInteractiveOpen(placementId: String) { heard += "interactiveOpen:$placementId" }
        override fun onInteractiveOpenFailed(placementId: String, error: DorrezoError) { heard += "interactiveOpenFailed:$placementId" }
        override fun onInteractiveClose(placementId: String) { heard += "interactiveClose:$placementId" }
        override fun onOfferWallOpen(placementId: String) { heard += "offerWallOpen:$placementId" }
        override fun onOfferWallOpenFailed(placementId: String, error: DorrezoError) { heard += "offerWallOpenFailed:$placementId" }
        override fun onOfferWallClose(placementId: String) { heard += "offerWallClose:$placementId" }
        override fun onGSpaceOpen(placementId: String) { heard += "gSpaceOpen:$placementId" }
        override fun onGSpaceOpenFailed(placementId: String, error: DorrezoError) { heard += "gSpaceOpenFailed:$placementId" }
        override fun onGSpaceClose(placementId: String) { heard += "gSpaceClose:$placementId" }
        override fun onUserInteraction(placementId: String, type: String) { heard += "userInteraction:$placementId:$type" }
    }

    /**
     * Answers advertising-id binder calls in-process: the interface token is enforced, transaction
     * code 1 returns the string "test-gaid" and every other code returns 0.
     */
    private object GaidService : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
            reply!!.writeNoException()
            if (code == 1) reply.writeString("test-gaid") else reply.writeInt(0)
            return true
        }
    }

    companion object {
        private const val GAID_ACTION = "com.google.android.gms.ads.identifier.service.START"
        /**
         * Started on first use and then shared by all tests of the run, since the companion object
         * outlives each test's application.
         */
        val backend: BackendStub by lazy { BackendStub.start() }
    }
}
