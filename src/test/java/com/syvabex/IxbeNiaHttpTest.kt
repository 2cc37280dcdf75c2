/*
 * Checks the IxbeNiaHttp plug-in through CapacitorPage: its capabilities report the transport off
 * with one allowed origin, a request is rejected with the disabled message, and cancel still
 * succeeds.
 */
package com.syvabex

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The IxbeNiaHttp plug-in through the bridge: its transport is off, so requests are refused. */
@RunWith(RobolectricTestRunner::class)
@Config(manifest = "com/syvabex/AndroidManifest.xml", shadows = [RecordingWebView::class])
class IxbeNiaHttpTest {
    @Test
    fun requestIsRefusedCancelAndCapabilitiesAnswer() {
        val page = CapacitorPage.start()
        val capabilities = page.call("IxbeNiaHttp", "getCapabilities").getJSONObject("data")
        assertFalse(capabilities.getBoolean("enabled"))
        assertEquals("https://www.tripsite.example", capabilities.getJSONArray("allowedOrigins").getString(0))

        // The URL is on the allowed origin, yet the reply is the disabled-transport error.
        val request = page.call("IxbeNiaHttp", "request", JSONObject().put("url", "https://www.tripsite.example/a"))
        assertEquals("Protected transport is disabled", request.getJSONObject("error").getString("message"))
        // Cancel with a request id that was never issued still succeeds.
        assertTrue(page.call("IxbeNiaHttp", "cancel", JSONObject().put("requestId", "r1")).getBoolean("success"))
    }
}
