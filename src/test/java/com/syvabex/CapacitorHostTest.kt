/*
 * Checks the host app's startup and its sign path once no plug-in is left. The first test starts
 * the page and expects MainApplication, the bridge's three plug-in classes and a script setting
 * the safe-area inset. The second destroys the activity and expects a sign request to fail.
 */
package com.syvabex

import co.lorbemex.android.UjetPayloadType
import co.lorbemex.android.UjetTokenCallback
import com.syvabex.ixbenia.IxbeNiaHttpPlugin
import com.syvabex.ujetcapacitor.UjetCapacitorPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The app starts as Capacitor starts it: its Application, then MainActivity's bridge with the three plug-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(manifest = "com/syvabex/AndroidManifest.xml", shadows = [RecordingWebView::class])
class CapacitorHostTest {
    @Test
    fun mainActivityRegistersThePlugins() {
        val page = CapacitorPage.start()
        assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
        val bridge = page.activity.bridge
        assertEquals(UjetCapacitorPlugin::class.java, bridge.getPlugin("UjetCapacitor").instance.javaClass)
        assertEquals(StatsigPlugin::class.java, bridge.getPlugin("StatsigPlugin").instance.javaClass)
        assertEquals(IxbeNiaHttpPlugin::class.java, bridge.getPlugin("IxbeNiaHttp").instance.javaClass)
        // RecordingWebView keeps every evaluated script, so the inset script is found even after
        // later scripts ran.
        assertTrue(RecordingWebView.scripts.any { it.contains("--safe-area-inset-top") })
    }

    @Test
    fun signRequestWithoutThePluginFails() {
        // the bridge is destroyed with its activity: no plug-in is left to hand the request to JavaScript
        CapacitorPage.start().controller.pause().stop().destroy()
        // Set only by onError; it is checked right after the call with no wait, so the failure is
        // expected at once.
        var failed = false
        (RuntimeEnvironment.getApplication() as MainApplication).onSignPayloadRequest(
            mapOf("a" to 1), UjetPayloadType.AuthToken,
            object : UjetTokenCallback {
                override fun onToken(token: String?) {}
                override fun onError() { failed = true }
            })
        assertTrue(failed)
    }
}
