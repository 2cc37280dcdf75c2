/*
 * Checks StatsigPlugin through CapacitorPage. The first test expects initialize to reject a
 * missing sdkKey. It then compares gate, experiment and layer values for a premium user in DE with
 * those after updateUser to a basic user in US. The second test logs three events, reads them from
 * Statsig.loggedEvents, and expects shutdown to empty that list while checkGate still answers.
 */
package com.syvabex

import com.statsig.androidsdk.Statsig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Statsig plug-in through the bridge, evaluated for the user from stubs/data/statsig.json. */
@RunWith(RobolectricTestRunner::class)
@Config(manifest = "com/syvabex/AndroidManifest.xml", shadows = [RecordingWebView::class])
class StatsigPluginTest {
    /**
     * Each getter reply carries its result under data.value; gates come back as booleans,
     * experiments and layers as JSON objects.
     */
    private fun JSONObject.value() = getJSONObject("data").get("value")

    /**
     * Builds the user shape the plug-in reads: userID, country, and plan under custom.
     */
    private fun user(id: String, plan: String, country: String) =
        JSONObject().put("userID", id).put("country", country).put("custom", JSONObject().put("plan", plan))

    @Test
    fun gatesExperimentsAndLayersFollowTheUser() {
        val page = CapacitorPage.start()
        // initialize with no options at all is rejected for its missing sdkKey.
        assertEquals("No sdkKey provided", page.call("StatsigPlugin", "initialize").getJSONObject("error").getString("message"))
        val init = JSONObject().put("sdkKey", "client-key").put("user", user("u1", "premium", "DE"))
            .put("options", JSONObject().put("initTimeoutMs", 5000).put("environment", "staging"))
        assertEquals(true, page.call("StatsigPlugin", "initialize", init).getBoolean("success"))

        assertEquals(true, page.call("StatsigPlugin", "checkGate", JSONObject().put("gateName", "in_app_support")).value())
        val experiment = page.call("StatsigPlugin", "getExperiment", JSONObject().put("experimentName", "support_channel")).value() as JSONObject
        assertEquals("chat", experiment.getString("preferredChannel"))
        val layer = page.call("StatsigPlugin", "getLayer", JSONObject().put("layerName", "support_entry")).value() as JSONObject
        assertEquals("Hilfe", layer.getString("buttonLabel"))

        // updateUser's reply is not checked; the reads after it show the values now follow u2.
        page.call("StatsigPlugin", "updateUser", JSONObject().put("user", user("u2", "basic", "US")).put("timeoutMs", 5000))
        assertEquals(false, page.call("StatsigPlugin", "checkGate", JSONObject().put("gateName", "in_app_support")).value())
        val other = page.call("StatsigPlugin", "getExperiment", JSONObject().put("experimentName", "support_channel")).value() as JSONObject
        assertEquals("call", other.getString("preferredChannel"))
        assertEquals("Help", (page.call("StatsigPlugin", "getLayer", JSONObject().put("layerName", "support_entry")).value() as JSONObject).getString("buttonLabel"))
    }

    @Test
    fun eventsAreKeptUntilShutdown() {
        val page = CapacitorPage.start()
        page.call("StatsigPlugin", "initialize", JSONObject().put("sdkKey", "client-key").put("user", user("u1", "basic", "US")))
        page.call("StatsigPlugin", "logEvent", JSONObject().put("eventName", "help_opened").put("value", "chat")
            .put("metadata", JSONObject().put("screen", "orders")))
        page.call("StatsigPlugin", "logEvent", JSONObject().put("eventName", "wait").put("value", 12.5))
        page.call("StatsigPlugin", "logEvent", JSONObject().put("eventName", "closed"))
        assertEquals(
            listOf(Triple("help_opened", "chat", mapOf("screen" to "orders")), Triple("wait", 12.5, null), Triple("closed", null, null)),
            Statsig.loggedEvents.map { Triple(it.eventName, it.value, it.metadata) })
        // The events carry the user given at initialize.
        assertEquals("u1", Statsig.loggedEvents.first().user?.userID)

        page.call("StatsigPlugin", "shutdown")
        assertEquals(0, Statsig.loggedEvents.size)
        // checkGate still answers after shutdown, here with false.
        assertEquals(false, page.call("StatsigPlugin", "checkGate", JSONObject().put("gateName", "in_app_support")).value())
    }
}
