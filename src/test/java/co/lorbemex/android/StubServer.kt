package co.lorbemex.android

import android.Manifest
import android.content.pm.PackageInfo
import android.os.Looper
import co.lorbemex.android.api.lib.Authenticator
import co.lorbemex.android.app.chat.BottomSheetUtil
import co.lorbemex.stubs.ApiServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration

/** The replacement API server on the port the example host app's manifest names, and a wait that runs the main looper. */
object StubServer {
    const val PORT = 8089
    val DATA: Path = Paths.get("stubs/data/company.json")
    private var server: ApiServer? = null

    /** (Re)starts the server, fresh state, from the data file with each replacement (a regular expression) applied. */
    fun restart(vararg replacements: Pair<String, String>): ApiServer {
        // the device: Robolectric has no WebView package, a phone has one; the user allowed notifications
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview" })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        server?.stop()
        // Each test runs the app as a process of its own: a sign-in that the last test's app left waiting (its page
        // never signed, or its answer was posted to a main thread that has since ended) is not this app's.
        Authenticator.instance?.run { completedSeq = requestSeq }
        BottomSheetUtil.dismissBottomSheet() // nor a chat's bottom sheet that the last test's app left open
        var text = Files.readString(DATA)
        replacements.forEach { (from, to) -> text = text.replace(Regex(from), to) }
        val data = Files.createTempFile("company", ".json").also { Files.writeString(it, text) }
        return ApiServer.start(PORT, data).also { server = it }
    }

    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}
