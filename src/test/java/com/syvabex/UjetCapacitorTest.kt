/*
 * Checks the UjetCapacitor plug-in through CapacitorPage with StubServer behind it. The tests
 * cover initialize's checks and the errors of calls made before it, clearUserData in either SDK
 * state, and the start path where the page signs the SDK's token request. They also cover web
 * forms the SDK hands to the page and the page answers. Events come back as replies of the id a
 * listen call returns, so listeners are added before the calls that raise them. SDK state set by
 * initialize can carry over between tests of one run.
 */
package com.syvabex

import co.lorbemex.android.UjetWebFormCallback
import co.lorbemex.android.StubServer
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.internal.UjetInternal
import co.lorbemex.stubs.ApiServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The UjetCapacitor plug-in through the bridge, with the replacement API server. */
@RunWith(RobolectricTestRunner::class)
@Config(manifest = "com/syvabex/AndroidManifest.xml", shadows = [RecordingWebView::class])
class UjetCapacitorTest {
    /**
     * The full set initialize needs; the first test drops companyId or tenant to see each
     * rejected.
     */
    private val company = JSONObject().put("companyId", "example-company-key").put("tenant", "example").put("companyName", "Example Support")

    /**
     * Reads the message of a rejected reply.
     */
    private fun JSONObject.error() = getJSONObject("error").getString("message")

    @Test
    fun initializeNeedsCompanyAndTenant() {
        val page = CapacitorPage.start()
        assertEquals("UJET SDK not initialized. Call initialize() first.", page.call("UjetCapacitor", "startCall").error())
        // disconnect's message differs from those of startCall and forceVoiceEscalation, so each
        // is compared exactly.
        assertEquals("UJET SDK not initialized", page.call("UjetCapacitor", "disconnect").error())
        assertEquals("UJET SDK not initialized. Call initialize() first.", page.call("UjetCapacitor", "forceVoiceEscalation").error())
        // Each missing field is rejected on its own, even when the other one is present.
        assertEquals("companyId is required", page.call("UjetCapacitor", "initialize", JSONObject().put("tenant", "example")).error())
        assertEquals("tenant is required", page.call("UjetCapacitor", "initialize", JSONObject().put("companyId", "example-company-key")).error())
        assertTrue(page.call("UjetCapacitor", "initialize", company).getBoolean("success"))
        assertEquals(true, page.call("UjetCapacitor", "isAvailable").getJSONObject("data").getBoolean("available"))
        assertTrue(page.call("UjetCapacitor", "clearUserData").getBoolean("success"))
    }

    @Test
    fun clearUserDataAnswersBeforeInitialize() {
        val page = CapacitorPage.start()
        // the SDK is initialized only if an earlier test of this run did it; either way the call gets its answer
        val cleared = page.call("UjetCapacitor", "clearUserData")
        // The failure text is matched by prefix only, so any text after it is not checked.
        assertTrue(cleared.getBoolean("success") || cleared.error().startsWith("Failed to clear user data: UJET has not been initialized"))
    }

    @Test
    fun startCallOpensTheSdkAndJavaScriptSignsTheUserIn() {
        val page = CapacitorPage.start()
        // Both listeners are added before initialize and startCall, so their events have an id to
        // arrive on.
        val states = page.listen("UjetCapacitor", "callStateChanged")
        val signRequests = page.listen("UjetCapacitor", "signPayloadRequest")
        page.call("UjetCapacitor", "initialize", company)
        val started = page.call("UjetCapacitor", "startCall", JSONObject().put("userData", JSONObject().put("orderId", "A-1")))
        // A fresh start is expected to report resumed false and a first state event of started.
        assertEquals(false, started.getJSONObject("data").getBoolean("resumed"))
        assertEquals("started", page.replies(states).first().getJSONObject("data").getString("state"))

        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(UjetActivity::class.java.name, intent.component?.className)
        // The sign request is awaited only after UjetActivity is set up.
        Robolectric.buildActivity(UjetActivity::class.java, intent).setup()
        StubServer.waitUntil("a sign request in JavaScript") { page.replies(signRequests).isNotEmpty() }
        val request = page.replies(signRequests).first().getJSONObject("data")
        assertEquals("authToken", request.getString("payloadType"))

        // An unknown callbackId is rejected, and the real request can still be signed afterwards.
        assertEquals("No pending callback for callbackId: other",
            page.call("UjetCapacitor", "signPayload", JSONObject().put("signedToken", "x").put("callbackId", "other")).error())
        // the page's side signs the payload with the key the replacement server checks
        val claims = JSONObject(request.getString("payload")).put("identifier", "capacitor-user")
        // The JSON claims are mapped key by key, keeping their values, since signJwt takes a map.
        val token = ApiServer.signJwt(claims.keys().asSequence().associateWith { claims.get(it) }, "example-host-signing-key-for-tests-only-0123456789")
        val signed = page.call("UjetCapacitor", "signPayload", JSONObject().put("signedToken", token).put("callbackId", request.getString("callbackId")))
        assertTrue(signed.getBoolean("success"))
        // An end user with the added identifier shows that the signed token reached the server.
        StubServer.waitUntil("the user signed in") { page.server.endUsers().any { it["identifier"] == "capacitor-user" } }
    }

    @Test
    fun webFormIsAnsweredThroughJavaScript() {
        val page = CapacitorPage.start()
        val forms = page.listen("UjetCapacitor", "webFormReceived")
        page.call("UjetCapacitor", "initialize", company)
        val answers = mutableListOf<Any?>()
        // Collects what the SDK side receives, in order, so both answers can be compared as one
        // list.
        val callback = object : UjetWebFormCallback {
            override fun onEvent(event: Map<String?, Any?>) { answers.add(event) }
            override fun onError() { answers.add("error") }
        }
        // as the chat asks the host for a form
        repeat(2) { UjetInternal.ujetWebFormListener!!.ujetWebFormDidReceive(mapOf("type" to "form_message_received", "external_form_id" to "f$it"), callback) }
        StubServer.waitUntil("two forms in JavaScript") { page.replies(forms).size == 2 }
        // Replies come oldest first, so first is form f0.
        val (first, second) = page.replies(forms).map { it.getJSONObject("data") }
        // formMessage holds the form as a JSON string, hence the second parse.
        assertEquals("f0", JSONObject(first.getString("formMessage")).getString("external_form_id"))

        val event = JSONObject().put("type", "form_complete").put("data", JSONObject().put("uri", "https://forms.example/done"))
        assertTrue(page.call("UjetCapacitor", "respondToWebForm", JSONObject().put("callbackId", first.getString("callbackId")).put("event", event)).getBoolean("success"))
        assertTrue(page.call("UjetCapacitor", "respondToWebFormError", JSONObject().put("callbackId", second.getString("callbackId"))).getBoolean("success"))
        // The page's JSON event reaches the callback as nested maps.
        assertEquals(listOf(mapOf("type" to "form_complete", "data" to mapOf("uri" to "https://forms.example/done")), "error"), answers)
        // each form is answered once
        assertEquals("No pending web form for callbackId: " + first.getString("callbackId"),
            page.call("UjetCapacitor", "respondToWebFormError", JSONObject().put("callbackId", first.getString("callbackId"))).error())
    }
}
