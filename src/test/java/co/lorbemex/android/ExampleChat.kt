package co.lorbemex.android

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.app.chat.UjetChatActivity
import co.lorbemex.android.service.UjetChatService
import co.lorbemex.example.ExampleActivity
import co.lorbemex.stubs.ApiServer
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.net.HttpURLConnection
import java.net.URL

/** A chat of the example host app, opened as a user opens one, and the agent's side of the replacement server. */
internal object ExampleChat {
    private val app get() = RuntimeEnvironment.getApplication()

    class Opened(val service: ServiceController<UjetChatService>, val chat: ActivityController<UjetChatActivity>) {
        val activity: AppCompatActivity get() = chat.get()
    }

    /** The next activity of [type] that the app started, skipping others. */
    fun nextStarted(type: Class<*>): Intent {
        var intent: Intent? = null
        StubServer.waitUntil("${type.simpleName} to start") {
            intent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == type.name }
            intent != null
        }
        return intent!!
    }

    /**
     * From the example host app to the channel list (Billing > Payments), then Chat. The host's part that Robolectric
     * does not play: the started chat service runs, is listed as running and is bound. Then the chat screen opens.
     */
    fun open(): Opened {
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        var activity: AppCompatActivity = Robolectric.buildActivity(UjetActivity::class.java, nextStarted(UjetActivity::class.java)).setup().get()
        val screen = ScreenDriver { activity }
        StubServer.waitUntil("the entry screen") { screen.shows("Example Help Desk") }
        screen.tap("Next")
        StubServer.waitUntil("the menus") { screen.shows("Billing") }
        screen.tap("Next")
        StubServer.waitUntil("the child menus") { screen.shows("Payments") }
        screen.tap("Next")
        StubServer.waitUntil("the channel list") { screen.shows("Chat") }
        while (shadowOf(app).nextStartedService != null) Unit // what an earlier chat started
        screen.tap("Chat")

        val started = shadowOf(app).nextStartedService
        assertEquals(UjetChatService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(UjetChatService::class.java, started).create()
        val name = ComponentName(app, UjetChatService::class.java)
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .setServices(listOf(ActivityManager.RunningServiceInfo().apply { this.service = name }))
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(started))
        service.startCommand(0, 1)
        return Opened(service, Robolectric.buildActivity(UjetChatActivity::class.java, nextStarted(UjetChatActivity::class.java)).setup())
    }

    /** [open], then the server's chat [id] is taken by the agent Alice, whose name the chat screen shows. */
    fun openAssigned(server: ApiServer, id: Int = 1): Opened {
        val opened = open()
        StubServer.waitUntil("the chat on the server") { server.chats().size == id }
        agent(server, "chats/$id/assign", """{"name": "Alice"}""".toByteArray())
        StubServer.waitUntil("the agent's name") { ScreenDriver { opened.activity }.shows("Alice") }
        return opened
    }

    /** The agent's side: a POST to the server's agent endpoint [path] (under agent/). */
    fun agent(server: ApiServer, path: String, body: ByteArray = "{}".toByteArray(), contentType: String = "application/json") {
        val connection = URL(server.baseUrl() + "agent/" + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", contentType)
        connection.outputStream.use { it.write(body) }
        assertEquals(200, connection.responseCode)
    }
}
