/*
 * Tests web forms an agent sends in a chat. openChat restarts the stub server and uses ExampleChat
 * to open a chat an agent has taken, keeping its service controller and screen, and agent posts to
 * chat 1's endpoints on the server. Each test taps the form's card, then checks what the server
 * recorded (verified URIs, end-user events) or the toast shown when the form is refused. The
 * @After hook destroys the chat service only if openChat set it.
 */
package co.lorbemex.android

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.app.chat.UjetChatActivity
import co.lorbemex.android.service.UjetChatService
import co.lorbemex.example.ExampleActivity
import co.lorbemex.stubs.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** Features of a chat opened from the example host app: web forms the agent sends. */
@RunWith(RobolectricTestRunner::class)
class ChatFeaturesTest {
    /**
     * A getter, so the application is fetched on each use rather than when the test instance is
     * built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: ApiServer
    private lateinit var service: ServiceController<UjetChatService>
    private lateinit var activity: AppCompatActivity
    private val screen = ScreenDriver { activity }

    @After
    fun stopService() {
        // isInitialized covers a test that failed before openChat set the service.
        if (::service.isInitialized) service.destroy()
    }


    /** The agent's side of chat 1. */
    private fun agent(path: String, body: String = "{}") = ExampleChat.agent(server, "chats/1/$path", body.toByteArray())

    /** From the example host app to the channel list, then Chat, as ChatTest does; an agent takes the chat. */
    private fun openChat() {
        // Always a fresh server, so the chat opened here is the chat 1 that agent's paths name.
        server = StubServer.restart()
        ExampleChat.openAssigned(server).let { service = it.service; activity = it.activity }
    }

    @Test
    fun aWebFormIsAnsweredByTheHostVerifiedAndOpened() {
        openChat()
        agent("forms", """{"external_form_id": "contact-details", "name": "contact_details", "title": "Contact details"}""")
        StubServer.waitUntil("the form in the chat") { screen.shows("Contact details") }
        screen.tap("Contact details")

        // The form counts as verified once the server lists at least one verified URI for its
        // first form.
        StubServer.waitUntil("the form verified by the server") { (server.forms()[0]["verified_uris"] as List<*>).isNotEmpty() }
        StubServer.waitUntil("the form's page opened") {
            // The form's page must be the last URL the WebView loaded.
            screen.find(WebView::class.java)?.let { shadowOf(it).lastLoadedUrl } == "https://forms.example.com/contact-details"
        }
        StubServer.waitUntil("the server told the form was received") {
            // Event bodies are matched as text, for both form_received and the form's name.
            server.endUserEvents().any { it.toString().contains("form_received") && it.toString().contains("contact_details") }
        }
    }

    @Test
    fun aFormTheHostRefusesShowsTheLoadingError() {
        openChat()
        agent("forms", """{"external_form_id": "survey-of-another-app", "name": "other", "title": "Other form"}""")
        StubServer.waitUntil("the form in the chat") { screen.shows("Other form") }
        screen.tap("Other form")
        StubServer.waitUntil("the loading error") { ShadowToast.getTextOfLatestToast() == "The form could not be loaded." }
        // A refused form leaves no verified URI on the server.
        assertTrue((server.forms()[0]["verified_uris"] as List<*>).isEmpty())
    }
}
