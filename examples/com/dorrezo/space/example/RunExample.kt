/*
 * Runs the example host app under Robolectric, which stands in for the device: it starts the
 * backend stand-in, starts the SDK's provider as Android does at app start, launches
 * ExampleActivity, and then plays the system's part for a while: it launches the activities the
 * SDK asks for and lets the web engine finish the pages the SDK loads.
 * Run with: mvn -B -q -Pexample test
 */
package com.dorrezo.space.example

import android.content.Intent
import android.os.Looper
import com.dorrezo.space.backend.BackendStub
import com.dorrezo.space.code.ControllerRegistry
import com.dorrezo.space.component.BaseProvider
import com.dorrezo.space.component.GWebActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RunExample {
    @Test
    fun run() {
        val backend = BackendStub.start()
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(BaseProvider::class.java, "com.dorrezo.space.provider")
        Thread.sleep(1000)
        val intent = Intent(app, ExampleActivity::class.java)
            .putExtra(ExampleActivity.EXTRA_HOST, backend.url())
            .putExtra(ExampleActivity.EXTRA_APP_KEY, BackendStub.APP_KEY)
        Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
        val finished = mutableSetOf<String>()
        val end = System.currentTimeMillis() + 15_000
        while (!ExampleActivity.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == GWebActivity::class.java.name }?.let {
                Robolectric.buildActivity(GWebActivity::class.java, it).setup()
            }
            ControllerRegistry.getControllerMap().values.forEach { controller ->
                val web = controller.webView ?: return@forEach
                val url = shadowOf(web).lastLoadedUrl ?: return@forEach
                if (finished.add("${System.identityHashCode(web)} $url")) shadowOf(web).webViewClient.onPageFinished(web, url)
            }
            Thread.sleep(20)
        }
        backend.stop()
    }
}
