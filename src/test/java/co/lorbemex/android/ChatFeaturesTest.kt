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

/** J19 (features) in a chat opened from the example host app: web forms the agent sends. */
@RunWith(RobolectricTestRunner::class)
class ChatFeaturesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: ApiServer
    private lateinit var service: ServiceController<UjetChatService>
    private lateinit var activity: AppCompatActivity
    private val screen = ScreenDriver { activity }

    @After
    fun stopService() {
        if (::service.isInitialized) service.destroy()
    }

    private fun nextStarted(type: Class<*>): Intent {
        var intent: Intent? = null
        StubServer.waitUntil("${type.simpleName} to start") {
            intent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == type.name }
            intent != null
        }
        return intent!!
    }

    /** The agent's side: a request to the server's agent endpoints. */
    private fun agent(path: String, body: String = "{}") {
        val connection = URL(server.baseUrl() + "agent/chats/1/" + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        assertEquals(200, connection.responseCode)
    }

    /** From the example host app to the channel list, then Chat, as ChatTest does; an agent takes the chat. */
    private fun openChat() {
        server = StubServer.restart()
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        activity = Robolectric.buildActivity(UjetActivity::class.java, nextStarted(UjetActivity::class.java)).setup().get()
        StubServer.waitUntil("the entry screen") { screen.shows("Example Help Desk") }
        screen.tap("Next")
        StubServer.waitUntil("the menus") { screen.shows("Billing") }
        screen.tap("Next")
        StubServer.waitUntil("the child menus") { screen.shows("Payments") }
        screen.tap("Next")
        StubServer.waitUntil("the channel list") { screen.shows("Chat") }
        screen.tap("Chat")

        val started = shadowOf(app).nextStartedService
        service = Robolectric.buildService(UjetChatService::class.java, started).create()
        val name = ComponentName(app, UjetChatService::class.java)
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .setServices(listOf(ActivityManager.RunningServiceInfo().apply { service = name }))
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(started))
        service.startCommand(0, 1)

        activity = Robolectric.buildActivity(UjetChatActivity::class.java, nextStarted(UjetChatActivity::class.java)).setup().get()
        StubServer.waitUntil("the chat on the server") { server.chats().size == 1 }
        agent("assign", """{"name": "Alice"}""")
        StubServer.waitUntil("the agent's name") { screen.shows("Alice") }
    }

    @Test
    fun aWebFormIsAnsweredByTheHostVerifiedAndOpened() {
        openChat()
        agent("forms", """{"external_form_id": "contact-details", "name": "contact_details", "title": "Contact details"}""")
        StubServer.waitUntil("the form in the chat") { screen.shows("Contact details") }
        screen.tap("Contact details")

        StubServer.waitUntil("the form verified by the server") { (server.forms()[0]["verified_uris"] as List<*>).isNotEmpty() }
        StubServer.waitUntil("the form's page opened") {
            screen.find(WebView::class.java)?.let { shadowOf(it).lastLoadedUrl } == "https://forms.example.com/contact-details"
        }
        StubServer.waitUntil("the server told the form was received") {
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
        assertTrue((server.forms()[0]["verified_uris"] as List<*>).isEmpty())
    }
}
