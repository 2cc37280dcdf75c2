package co.lorbemex.android

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.app.chat.UjetChatActivity
import co.lorbemex.android.app.chat.view.TypingIndicatorView
import co.lorbemex.android.app.csat.UjetCsatActivity
import co.lorbemex.android.service.UjetChatService
import co.lorbemex.android.ui.UiResourceIds
import co.lorbemex.android.ui.button.FancyButton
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
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/** J19 (core), J05, J12 for a chat: open it from the channel list, talk with the agent through the server, end it. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: ApiServer
    private lateinit var service: ServiceController<UjetChatService>
    private lateinit var activity: AppCompatActivity
    private val events = mutableListOf<UjetEventType>()

    @After
    fun stopService() {
        if (::service.isInitialized) service.destroy()
        Ujet.setUjetEventNotificationListener(object : UjetEventListener {
            override fun onEvent(eventType: UjetEventType, eventData: HashMap<*, *>) = Unit
        })
    }

    private fun <T : View> find(view: View, type: Class<T>, text: String? = null): T? {
        if (view.visibility != View.VISIBLE) return null
        if (type.isInstance(view) && (text == null || (view as? TextView)?.text?.toString() == text ||
                (view as? FancyButton)?.text?.toString() == text)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type, text)?.let { return it }
        return null
    }

    private fun <T : View> find(type: Class<T>, text: String? = null): T? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { find(it.window!!.decorView, type, text) }
            ?: find(activity.window.decorView, type, text)

    private fun shows(text: String) = find(TextView::class.java, text) != null

    private fun tap(text: String) {
        fun control(): View? {
            var view: View = find(TextView::class.java, text) ?: find(FancyButton::class.java, text) ?: return null
            while (!view.isClickable) view = view.parent as View
            return view
        }
        StubServer.waitUntil("$text to be enabled") { control()?.isEnabled == true }
        control()!!.performClick()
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

    private fun userMessages() = server.chatMessages(1).filter { (it["author"] as String).startsWith("end_user_") }

    /** From the example host app to the channel list, then Chat: the service creates the chat and its screen opens. */
    private fun openChat() {
        server = StubServer.restart()
        Ujet.setUjetEventNotificationListener(object : UjetEventListener {
            override fun onEvent(eventType: UjetEventType, eventData: HashMap<*, *>) { events.add(eventType) }
        })
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        activity = Robolectric.buildActivity(UjetActivity::class.java, nextStarted(UjetActivity::class.java)).setup().get()
        StubServer.waitUntil("the entry screen") { shows("Example Help Desk") }
        tap("Next")
        StubServer.waitUntil("the menus") { shows("Billing") }
        tap("Next")
        StubServer.waitUntil("the child menus") { shows("Payments") }
        tap("Next")
        StubServer.waitUntil("the channel list") { shows("Chat") }
        tap("Chat")

        // The host's part that Robolectric does not play: the started service runs and is bound.
        val started = shadowOf(app).nextStartedService
        assertEquals(UjetChatService::class.java.name, started.component?.className)
        service = Robolectric.buildService(UjetChatService::class.java, started).create()
        val name = ComponentName(app, UjetChatService::class.java)
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .setServices(listOf(ActivityManager.RunningServiceInfo().apply { service = name }))
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(started))
        service.startCommand(0, 1)

        activity = Robolectric.buildActivity(UjetChatActivity::class.java, nextStarted(UjetChatActivity::class.java)).setup().get()
        StubServer.waitUntil("the chat on the server") { server.chats().size == 1 }
    }

    private fun send(text: String) {
        val input = activity.findViewById<EditText>(UiResourceIds.id.message_edit_text)
        input.setText(text)
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
    }

    @Test
    fun talksWithTheAgentAndEndsTheChat() {
        openChat()
        agent("assign", """{"name": "Alice"}""")
        StubServer.waitUntil("the agent's name") { shows("Alice") }

        agent("typing")
        StubServer.waitUntil("the agent typing") { find(TypingIndicatorView::class.java) != null }
        agent("messages", """{"type": "text", "content": "Hello, how can I help?"}""")
        StubServer.waitUntil("the agent's answer") { shows("Hello, how can I help?") }
        assertTrue(find(TypingIndicatorView::class.java) == null)

        send("My invoice is wrong")
        send("It shows twice")
        send("")
        StubServer.waitUntil("both messages on the server") { userMessages().size == 2 }
        StubServer.waitUntil("the user's messages in the chat") { shows("My invoice is wrong") && shows("It shows twice") }
        assertTrue(userMessages()[1]["body"].toString().contains("It shows twice"))

        activity.findViewById<View>(UiResourceIds.id.escalate_button).performClick() // the chat's options
        tap("End chat")
        StubServer.waitUntil("the confirmation") { shows("Are you sure you want to end this chat?") }
        tap("End")
        StubServer.waitUntil("the chat finished on the server") { server.chats()[0]["status"] == "finished" }
        assertEquals("end_user", server.chats()[0]["ended_by"])
        nextStarted(UjetCsatActivity::class.java) // the rating the chat has enabled
        StubServer.waitUntil("the host told the session ended") { UjetEventType.SessionEnded in events }
        assertEquals(listOf(UjetEventType.SessionCreated, UjetEventType.SessionEnded), events.filter { it != UjetEventType.SessionResumed })
    }

    @Test
    fun disconnectEndsTheRunningChatAndAnswers() {
        openChat()
        agent("assign")
        StubServer.waitUntil("the chat assigned") { server.chats()[0]["status"] == "assigned" }
        var answered = false
        Ujet.disconnect(object : UjetResponseCallback {
            override fun onFinished() { answered = true }
        })
        StubServer.waitUntil("the disconnect callback") { answered }
        assertEquals("finished", server.chats()[0]["status"])
        assertTrue(events.contains(UjetEventType.SessionEnded))
    }
}
