package co.lorbemex.android.common.util

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import android.text.TextUtils
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.clean.data.call.IceToken
import co.lorbemex.android.common.TaskCallback
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.modulemanager.EntryPointFactory
import co.lorbemex.android.modulemanager.common.UjetModule
import co.lorbemex.android.modulemanager.entrypoints.call.CallTransportFactory
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

class VoipAvailability(
    var activity: Activity?,
    var apiManager: ApiManager?,
    executor: ExecutorService?
) {

    /**
     * Helper class for testing the network between the client and Twilio.
     */

    interface VoipAvailabilityCallback {

        fun onFinished()
    }

    var executor: Executor? = executor

    /**
     * Evaluated once at construction. Later module changes are not seen.
     */
    val twilioCallAvailable: Boolean =
            EntryPointFactory
                    .provideEntryPoints(UjetModule::class.java)
                    .any { it.moduleName == "twilio_call" }

    var webView: WebView? = null
    var callback: VoipAvailabilityCallback? = null
    private val jsInterface = TwilioNetworkTestJsInterface()

    private val lock = Any()
    var finished = false
    /**
     * -1 marks "not measured". These values are only written by the JavaScript callbacks.
     */
    private var bandwidthMbps = -1.0
    private var udpElapsedMs = -1.0

    // Samples for the average latency to Google
    private var latencyCount = 0
    private var latencySumMs = 0.0

    init {
        synchronized(lock) {
            latencyCount = 0
            latencySumMs = 0.0
        }
    }

    companion object {

        private fun setUdpTimeoutAndRun(availability: VoipAvailability, onFinished: Runnable) {
            // Sets the UDP test timeout to 15s
            val script = String.format(Locale.ENGLISH, "window.udp_timeout=%d", 15_000L)
            availability.evaluateScript(script, onFinished)
        }

        private fun startUdpTest(owner: VoipAvailability, onFinished: Runnable) {
            owner.testUdp(onFinished)
        }

        private fun runUdpScript(owner: VoipAvailability, onFinished: Runnable) {
            val script = "window.test.udp.run(function (result) { " +
                    "window.ujetAndroid.onUdpConnectivityTested(result.type, result.value, result.error);" +
                    "});"

            owner.evaluateScript(script, onFinished)
        }

        private fun startBandwidthTest(owner: VoipAvailability, onFinished: Runnable) {
            owner.testBandwidth(onFinished)
        }

        private fun runBandwidthScript(owner: VoipAvailability, onFinished: Runnable) {
            val script = "window.test.bandwidth.run(function (result) { " +
                    "window.ujetAndroid.onBandwidthTested(result.type, result.value, result.error);" +
                    "});"

            owner.evaluateScript(script, onFinished)
        }

        private fun markFinished(owner: VoipAvailability) {
            owner.finished = true
            owner.callback?.onFinished()
        }

        private fun onScriptEvaluated(script: String, onFinished: Runnable?, result: String?) {
            Logger.d("%s\n=>%s", script, result)
            onFinished?.run()
        }

        private fun measureGoogleLatency(owner: VoipAvailability) {
            val start = SystemClock.elapsedRealtime()
            var elapsed: Long = -1

            var socket: Socket? = null
            try {
                // The probed host[:port] is a setting (manifest meta-data), google.com:80 unless the app names another
                val host = owner.activity?.let {
                    ApplicationUtil.getMetaDataString(it, "co.lorbemex.android.latencyProbeHost")
                } ?: "google.com"
                val address = InetSocketAddress(host.substringBefore(':'), host.substringAfter(':', "80").toInt())
                socket = Socket()
                // Both the read timeout and the connect timeout are 11 s, which bounds each probe.
                socket.soTimeout = 11 * 1000
                socket.connect(address, 11 * 1000)

                socket.close()
                elapsed = SystemClock.elapsedRealtime() - start
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    socket?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            // Elapsed stays -1 when connecting fails, so failed probes add no sample.
            if (elapsed > 0) {
                // Three probes run in parallel on the executor, so sum and count must change
                // together under the lock that shouldSkipTest also reads.
                synchronized(owner.lock) {
                    owner.latencySumMs += elapsed
                    Logger.i("Average latency to Google: %f, count: %d",
                            owner.latencySumMs / ++owner.latencyCount, owner.latencyCount)
                }
            }
        }
    }

    private fun runLatencyProbes() {
        val count = 3

        // Parallel calls
        executor?.let { executor ->
            repeat(count) {
                executor.execute { measureGoogleLatency(this) }
            }
        }
    }

    // Entry point: measures the latency and, with Twilio calls available, tests the network
    fun startChecks() {

        runLatencyProbes()

        if (!twilioCallAvailable) return

        // Sets finished before notifying, so the callback sees finished as true.
        val onFinished = Runnable { markFinished(this) }

        checkNetworkAndTest(onFinished)
    }

    private fun addWebView(loaded: Runnable) {
        val activity = activity ?: return
        val context = activity.applicationContext ?: return
        // The page is already loaded, so the next step runs at once.
        if (webView != null) {
            loaded.run()
            return
        }

        // Check web view disabled state
        if (WebViewUtil.isWebViewDisabled(context)) {
            Logger.w("Web view is disabled")
            WebViewUtil.handleWebViewDisabled(context)
            // loaded is not run here, so the test chain stops and finished stays false.
            return
        }

        val wv = WebView(context).also { webView = it }
        wv.settings?.javaScriptEnabled = true
        wv.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
        wv.webChromeClient = WebChromeClient()
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                loaded.run()
            }
        }
        wv.loadUrl("file:///android_asset/twilio/twilio-network-test.html")
        wv.addJavascriptInterface(jsInterface, "ujetAndroid")
        // A 0x0 view keeps the WebView attached but invisible.
        activity.addContentView(wv,ViewGroup.LayoutParams(0, 0))
    }

    private fun evaluateScript(script: String, onFinished: Runnable?) {
        // Without a WebView the script is dropped and onFinished never runs.
        val wv = webView ?: return

        wv.evaluateJavascript(script) { onScriptEvaluated(script, onFinished, it) }
    }

    fun shouldSkipTest(score: Double): Boolean {
        // A score of 1 or more never skips the test, whatever was measured.
        if (score >= 1) return false

        // Test results are only available with Twilio calls
        if (twilioCallAvailable) {
            // A negative value means the test never reported a result, so it cannot fail. With
            // score 0.5, a bandwidth under 5 Mbps or a UDP setup over 7500 ms means the test is
            // not skipped.
            if (0 <= bandwidthMbps && bandwidthMbps < 10 * score) return false
            if (0 <= udpElapsedMs && udpElapsedMs > 15 * 1000 * (1 - score)) return false
        }

        // Fails only when the average latency is above the threshold
        synchronized(lock) {
            // Example with score 0.5: the latency limit is 10000 * 0.5 = 5000 ms, so an average of
            // 6000 ms gives false and 4000 ms gives true. With no latency samples yet, the test is
            // always skipped.
            return latencyCount <= 0 || !(10 * 1000 * (1 - score) < latencySumMs / latencyCount)
        }
    }

    private fun checkNetworkAndTest(onFinished: Runnable) {
        val activity = activity ?: return
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val nw = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        val test: (Runnable) -> Unit = when {
            // Only one network test runs: bandwidth on connected Wi-Fi, UDP otherwise.
            nw != null && nw.isConnected -> { runnable -> startBandwidthTest(this, runnable) }
            else -> { runnable -> startUdpTest(this, runnable) }
        }

        addWebView(Runnable { test(onFinished) })
    }

    private fun testBandwidth(onFinished: Runnable) {
        // Order: fetch ICE tokens, set window.publicTurn, run the bandwidth script, then
        // onFinished.
        setPublicTurnTokens(Runnable { runBandwidthScript(this, onFinished) })
    }

    private fun testUdp(onFinished: Runnable) {
        // Order: fetch ICE tokens, set window.publicTurn, set the UDP timeout (the 15 s that
        // shouldSkipTest measures against), run the UDP script, then onFinished.
        setPublicTurnTokens(Runnable { setUdpTimeoutAndRun(this, Runnable { runUdpScript(this, onFinished) }) })
    }

    private fun setPublicTurnTokens(loaded: Runnable) {
        // Without an ApiManager the chain stops before any script runs.
        val apiManager = apiManager ?: return

        val factories: MutableList<CallTransportFactory> = ArrayList()
        factories.add(EntryPointFactory.provideEntryPoint(CallTransportFactory::class.java))

        apiManager.getIceTokens(factories, object : TaskCallback<Array<IceToken>> {
            override fun onTaskSuccess(tokens: Array<IceToken>) {
                // Only the first token is used, and an empty array counts as no token.
                val token = if (tokens.isEmpty()) null else tokens[0].toJson()
                if (token != null) {
                    evaluateScript(
                            String.format(
                                    "window.publicTurn=JSON.parse('%s');",
                                    token
                            ), loaded
                    )
                } else {
                    Logger.i("Couldn't get the ice token for Twilio")
                    // The test still runs without public TURN tokens.
                    loaded.run()
                }
            }

            override fun onTaskFailure() {
                Logger.w("Failed to get the token for ICE")
                // A token failure does not stop the test. It continues without TURN tokens.
                loaded.run()
            }
        })
    }

    inner class TwilioNetworkTestJsInterface {

        /**
         * Callback when the test javascript evaluates the bandwidth test on the network.
         * It is called from dedicated JS thread.
         *
         * @param type test name.
         * @param value result.
         * @param error error message if error occurred.
         */
        @Suppress("UNUSED_PARAMETER")
        @JavascriptInterface
        fun onBandwidthTested(type: String?, value: String, error: String) {
            // The script may pass the text "undefined" for a missing error, so it is treated as no
            // error.
            if (!TextUtils.isEmpty(error) && "undefined" != error) {
                Logger.w("Failed to test the bandwidth by %s", error)
                return
            }

            try {
                // A value that is not a number leaves bandwidthMbps unchanged.
                bandwidthMbps = value.toDouble()
                Logger.i("Bandwidth: %.2f", bandwidthMbps)
            } catch (e: NumberFormatException) {
                Logger.i("Failed to test the bandwidth by %s, value: %s", e.message, value)
            }

        }

        /**
         * Callback when the test javascript evaluates the UDP test on the network.
         * It is called from dedicated JS thread.
         *
         * @param type test name.
         * @param value result.
         * @param error error message if error occurred.
         */
        @Suppress("UNUSED_PARAMETER")
        @JavascriptInterface
        fun onUdpConnectivityTested(type: String?, value: String, error: String) {
            if (!TextUtils.isEmpty(error) && "undefined" != error) {
                Logger.w("Failed to test the UDP connection by %s", error)
                return
            }

            try {
                udpElapsedMs = value.toDouble()
                Logger.i("Elapsed time to establish UDP connection: %.2f", udpElapsedMs)
            } catch (e: NumberFormatException) {
                Logger.i("Failed to test the UDP connection by %s, value: %s", e.message, value)
            }

        }
    }

}
