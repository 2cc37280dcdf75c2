/*
 * Runs the Capacitor host app through CapacitorPage as a printed walkthrough rather than a set of
 * assertions. The call helper prints each plug-in, method and options with the reply's data,
 * resolved, or the rejection message. The run initializes UjetCapacitor, starts a chat and builds
 * UjetActivity, signs the sign request in the page's place, answers a web form the SDK asks for,
 * then exercises StatsigPlugin and IxbeNiaHttp. Each reply is awaited through
 * StubServer.waitUntil, so a reply that never comes fails the run after the wait times out.
 */
package com.syvabex

import co.lorbemex.android.StubServer
import co.lorbemex.android.UjetWebFormCallback
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.internal.UjetInternal
import co.lorbemex.stubs.ApiServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs the Capacitor host app under Robolectric against the replacement API server, plays the page's JavaScript and
 * prints what each bridge call returns (the README's run command; not one of the tests).
 */
@RunWith(RobolectricTestRunner::class)
@Config(manifest = "com/syvabex/AndroidManifest.xml", shadows = [RecordingWebView::class])
class CapacitorHostRun {
    /**
     * Set at the start of run; call reads it, so call cannot be used before that.
     */
    private lateinit var page: CapacitorPage

    private fun call(plugin: String, method: String, options: JSONObject = JSONObject()): JSONObject =
        page.call(plugin, method, options).also { reply ->
            val answer = if (reply.getBoolean("success")) reply.optJSONObject("data") ?: "resolved" else "rejected: " + reply.getJSONObject("error").getString("message")
            println("$plugin.$method($options) -> $answer")
        }

    @Test
    fun run() {
        page = CapacitorPage.start()
        val signRequests = page.listen("UjetCapacitor", "signPayloadRequest")
        // The first initialize lacks companyId, which UjetCapacitorTest shows is rejected; the
        // second carries all three fields.
        call("UjetCapacitor", "initialize", JSONObject().put("tenant", "example"))
        call("UjetCapacitor", "initialize", JSONObject().put("companyId", "example-company-key").put("tenant", "example").put("companyName", "Example Support"))
        call("UjetCapacitor", "isAvailable")
        call("UjetCapacitor", "startCall", JSONObject().put("preferredChannel", "chat").put("userData", JSONObject().put("orderId", "A-1")))
        // The intent startCall caused to be started is the one UjetActivity is built from.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        println("the SDK opens ${intent.component?.shortClassName}")
        Robolectric.buildActivity(UjetActivity::class.java, intent).setup()
        // The request arrives as an event on the listener id registered at the start of the run.
        StubServer.waitUntil("a sign request") { page.replies(signRequests).isNotEmpty() }
        val request = page.replies(signRequests).first().getJSONObject("data")
        println("event signPayloadRequest: $request")
        // The page's part: add an identifier to the requested claims and sign them with the key
        // StubServer checks, as UjetCapacitorTest does.
        val claims = JSONObject(request.getString("payload")).put("identifier", "capacitor-user")
        // The JSON claims are turned into a map key by key, since signJwt takes a map.
        val token = ApiServer.signJwt(claims.keys().asSequence().associateWith { claims.get(it) }, "example-host-signing-key-for-tests-only-0123456789")
        call("UjetCapacitor", "signPayload", JSONObject().put("signedToken", token).put("callbackId", request.getString("callbackId")))
        // The sign-in counts as done once the server lists an end user.
        StubServer.waitUntil("the sign-in") { page.server.endUsers().isNotEmpty() }
        println("the replacement server's end users: ${page.server.endUsers()}")

        // a web form, asked for as the chat asks the host, answered by the page
        val forms = page.listen("UjetCapacitor", "webFormReceived")
        // Calls the SDK's web form listener directly, as the chat would; the callback only prints
        // what the page's answer produces.
        UjetInternal.ujetWebFormListener?.ujetWebFormDidReceive(mapOf("type" to "form_message_received", "external_form_id" to "f1"),
            object : UjetWebFormCallback {
                override fun onEvent(event: Map<String?, Any?>) = println("the SDK's web form callback gets $event")
                override fun onError() = println("the SDK's web form callback gets an error")
            })
        StubServer.waitUntil("a web form") { page.replies(forms).isNotEmpty() }
        val form = page.replies(forms).first().getJSONObject("data")
        println("event webFormReceived: $form")
        // The callbackId from the event ties this answer to the pending form.
        call("UjetCapacitor", "respondToWebForm", JSONObject().put("callbackId", form.getString("callbackId"))
            .put("event", JSONObject().put("type", "form_complete").put("data", JSONObject().put("uri", "https://forms.example/done"))))
        call("UjetCapacitor", "clearUserData")

        val user = JSONObject().put("userID", "u1").put("country", "DE").put("custom", JSONObject().put("plan", "premium"))
        // These calls follow StatsigPluginTest; here their outcomes are printed, not checked.
        call("StatsigPlugin", "initialize", JSONObject().put("sdkKey", "client-key").put("user", user))
        call("StatsigPlugin", "checkGate", JSONObject().put("gateName", "in_app_support"))
        call("StatsigPlugin", "getExperiment", JSONObject().put("experimentName", "support_channel"))
        call("StatsigPlugin", "getLayer", JSONObject().put("layerName", "support_entry"))
        call("StatsigPlugin", "logEvent", JSONObject().put("eventName", "help_opened").put("value", "chat"))
        call("StatsigPlugin", "updateUser", JSONObject().put("user", JSONObject().put("userID", "u2")))
        // Asked again after updateUser to print the gate for the new user.
        call("StatsigPlugin", "checkGate", JSONObject().put("gateName", "in_app_support"))
        call("StatsigPlugin", "shutdown")

        call("IxbeNiaHttp", "getCapabilities")
        // IxbeNiaHttpTest expects this request to be rejected because the transport is disabled.
        call("IxbeNiaHttp", "request", JSONObject().put("url", "https://www.tripsite.example/"))
        call("IxbeNiaHttp", "cancel", JSONObject().put("requestId", "r1"))
    }
}
