package com.syvabex

import android.content.pm.PackageInfo
import android.webkit.ValueCallback
import android.webkit.WebView
import co.lorbemex.android.StubServer
import co.lorbemex.stubs.ApiServer
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CopyOnWriteArrayList

/** Robolectric's WebView, keeping every script evaluated in it (the bridge's results and events) instead of the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = CopyOnWriteArrayList<String>()
    }
}

/**
 * The Capacitor host app started as Capacitor starts it (its Application, then MainActivity), with the replacement
 * API server; the test plays the page's JavaScript, which Robolectric's WebView does not run: it posts calls to the
 * bridge's androidBridge interface as Capacitor's JavaScript does and reads the window.Capacitor.fromNative(...)
 * results the bridge evaluates. Tests using it run with @Config(manifest = "com/syvabex/AndroidManifest.xml",
 * shadows = [RecordingWebView::class]).
 */
class CapacitorPage private constructor(val server: ApiServer, val controller: ActivityController<MainActivity>) {
    val activity: MainActivity = controller.get()
    private val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
    private var next = 0

    /** Posts a call as the page does and gives its callbackId. */
    fun post(plugin: String, method: String, options: JSONObject = JSONObject()): String {
        val id = "${method}-${next++}"
        handler.postMessage(
            JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method).put("options", options).toString()
        )
        return id
    }

    /** What the bridge sent back for [id] so far (results, or events of a listener), oldest first. */
    fun replies(id: String): List<JSONObject> = RecordingWebView.scripts
        .filter { it.startsWith(PREFIX) }
        .map { JSONObject(it.removePrefix(PREFIX).removeSuffix(")")) }
        .filter { it.optString("callbackId") == id }

    /** Calls [method] and waits for its result: {success, data} or {success: false, error: {message}}. */
    fun call(plugin: String, method: String, options: JSONObject = JSONObject()): JSONObject {
        val id = post(plugin, method, options)
        StubServer.waitUntil("$plugin.$method's result") { replies(id).isNotEmpty() }
        return replies(id).first()
    }

    /** Adds a listener for [event] as the page's addListener does; its events are [replies] of the id given. */
    fun listen(plugin: String, event: String): String = post(plugin, "addListener", JSONObject().put("eventName", event))

    companion object {
        private const val PREFIX = "window.Capacitor.fromNative("

        fun start(): CapacitorPage {
            val server = StubServer.restart()
            // the bridge checks the device's WebView version
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "120.0.6099.230"
            })
            RecordingWebView.scripts.clear()
            return CapacitorPage(server, Robolectric.buildActivity(MainActivity::class.java).setup())
        }
    }
}
