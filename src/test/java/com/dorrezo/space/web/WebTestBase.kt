/*
 * Gives each web test a running host. Before every test it registers a started activity with
 * ContextUtils, initialises the SDK, installs a listener that appends events to heard, and empties
 * FullScreenManager.adCache, so cached ads from one test do not reach the next. The helpers then
 * turn SDK calls into objects a test can inspect: openedPage builds a started GWebActivity, and
 * the view helpers search a view tree.
 */
package com.dorrezo.space.web

import android.view.View
import android.view.ViewGroup
import com.dorrezo.space.CoreTestBase
import com.dorrezo.space.Dorrezo
import com.dorrezo.space.DorrezoError
import com.dorrezo.space.DorrezoListener
import com.dorrezo.space.code.FullScreenManager
import com.dorrezo.space.component.GWebActivity
import com.dorrezo.space.utils.ContextUtils
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A host app with an initialised SDK whose listener writes what it hears, error codes included. */
abstract class WebTestBase : CoreTestBase() {

    @Before
    fun startSdk() {
        ContextUtils.setActivity(startActivity())
        initialised()
        Dorrezo.setListener(CodeRecorder())
        FullScreenManager.adCache.clear()
    }

    /** Builds the GWebActivity the SDK started last, as the system would. */
    protected fun openedPage(): ActivityController<GWebActivity> {
        // Consumes one recorded started intent and fails the test if that start was not a
        // GWebActivity.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(GWebActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(GWebActivity::class.java, intent).setup()
    }

    /**
     * Depth-first, with each root before its children and children in index order; a view that is
     * not a ViewGroup yields a one-item list.
     */
    protected fun allViews(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())

    /**
     * The first BaseWebView in that order, or null when the tree has none.
     */
    protected fun webViewIn(root: View): BaseWebView? = allViews(root).filterIsInstance<BaseWebView>().firstOrNull()

    protected inline fun <reified T : View> viewsIn(root: View): List<T> = allViews(root).filterIsInstance<T>()

    protected fun lastScript(web: BaseWebView): String? = shadowOf(web).lastEvaluatedJavascript

    /**
     * Every callback is delegated to Recorder except the three open-failed ones, which add the
     * placement id and error code as kind:placement:code.
     */
    private inner class CodeRecorder : DorrezoListener by Recorder() {
        override fun onInteractiveOpenFailed(placementId: String, error: DorrezoError) { heard += "interactiveOpenFailed:$placementId:${error.code}" }
        override fun onOfferWallOpenFailed(placementId: String, error: DorrezoError) { heard += "offerWallOpenFailed:$placementId:${error.code}" }
        override fun onGSpaceOpenFailed(placementId: String, error: DorrezoError) { heard += "gSpaceOpenFailed:$placementId:${error.code}" }
    }
}
