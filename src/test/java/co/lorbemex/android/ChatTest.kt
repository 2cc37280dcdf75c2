/*
 * Runs a whole chat under Robolectric, driving the agent's side through the stub server and the
 * user's side through the chat screen. openChat restarts the server, installs a listener that
 * records every Ujet event type and keeps the SessionCreated data, opens the chat, and waits until
 * the server holds exactly one chat. Each step is then checked both on screen and in the server's
 * records. stopService runs after each test: it destroys the service if one was created and
 * installs a listener that ignores events, so later events do not reach this test's lists.
 */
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

/** A chat: open it from the channel list, talk with the agent through the server, end it. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: ApiServer
    private lateinit var service: ServiceController<UjetChatService>
    private lateinit var opened: ExampleChat.Opened
    /**
     * Read through opened on each access rather than stored.
     */
    private val activity get() = opened.activity
    private val screen = ScreenDriver { activity }
    private val events = mutableListOf<UjetEventType>()
    /**
     * Stays null until SessionCreated arrives; the assertions use !! on it.
     */
    private var created: HashMap<*, *>? = null

    @After
    fun stopService() {
        if (::service.isInitialized) service.destroy()
        Ujet.setUjetEventNotificationListener(object : UjetEventListener {
            override fun onEvent(eventType: UjetEventType, eventData: HashMap<*, *>) = Unit
        })
    }


    /** The agent's side of chat 1. */
    private fun agent(path: String, body: String = "{}") = ExampleChat.agent(server, "chats/1/$path", body.toByteArray())

    private fun userMessages() = server.chatMessages(1).filter { (it["author"] as String).startsWith("end_user_") }

    /** From the example host app to the channel list, then Chat: the service creates the chat and its screen opens. */
    private fun openChat() {
        server = StubServer.restart()
        // The listener is installed before the chat opens, so SessionCreated is recorded.
        Ujet.setUjetEventNotificationListener(object : UjetEventListener {
            override fun onEvent(eventType: UjetEventType, eventData: HashMap<*, *>) {
                events.add(eventType)
                if (eventType == UjetEventType.SessionCreated) created = eventData
            }
        })
        ExampleChat.open().let { service = it.service; opened = it }
        // Exactly one chat must exist before the agent calls, which all address chat 1.
        StubServer.waitUntil("the chat on the server") { server.chats().size == 1 }
    }

    private fun send(text: String) {
        val input = activity.findViewById<EditText>(UiResourceIds.id.message_edit_text)
        input.setText(text)
        // The keyboard's action key, labelled by the input, reports the label's action id.
        val info = EditorInfo()
        // The EditorInfo filled in by onCreateInputConnection carries the field's action id.
        // Performing that action submits the text as the keyboard's send key would.
        input.onCreateInputConnection(info)!!.performEditorAction(info.actionId)
    }

    @Test
    fun talksWithTheAgentAndEndsTheChat() {
        openChat()
        agent("assign", """{"name": "Alice"}""")
        StubServer.waitUntil("the agent's name") { screen.shows("Alice") }

        agent("typing")
        StubServer.waitUntil("the agent typing") { screen.find(TypingIndicatorView::class.java) != null }
        agent("messages", """{"type": "text", "content": "Hello, how can I help?"}""")
        StubServer.waitUntil("the agent's answer") { screen.shows("Hello, how can I help?") }
        assertTrue(screen.find(TypingIndicatorView::class.java) == null)
        // the phone turns: the chat screen is built again from its saved state and the talk goes on
        opened.chat.recreate()
        StubServer.waitUntil("the answer after turning") { screen.shows("Hello, how can I help?") }

        send("My invoice is wrong")
        send("It shows twice")
        // An empty message is submitted too; the next wait still expects exactly two user messages
        // on the server.
        send("")
        StubServer.waitUntil("both messages on the server") { userMessages().size == 2 }
        StubServer.waitUntil("the user's messages in the chat") { screen.shows("My invoice is wrong") && screen.shows("It shows twice") }
        assertTrue(userMessages()[1]["body"].toString().contains("It shows twice"))

        activity.findViewById<View>(UiResourceIds.id.escalate_button).performClick() // the chat's options
        screen.tap("End chat")
        StubServer.waitUntil("the confirmation") { screen.shows("Are you sure you want to end this chat?") }
        screen.tap("End")
        StubServer.waitUntil("the chat finished on the server") { server.chats()[0]["status"] == "finished" }
        // ended_by must name the end user, because the user ended the chat from the options.
        assertEquals("end_user", server.chats()[0]["ended_by"])
        ExampleChat.nextStarted(UjetCsatActivity::class.java) // the rating the chat has enabled
        StubServer.waitUntil("the host told the session ended") { UjetEventType.SessionEnded in events }
        // SessionResumed is removed before comparing, so only Created followed by Ended, each
        // once, is checked.
        assertEquals(listOf(UjetEventType.SessionCreated, UjetEventType.SessionEnded), events.filter { it != UjetEventType.SessionResumed })
        // The SessionCreated data carries the chosen menu's name and its path from the top.
        assertEquals("Payments", created!!["menu_name"])
        assertEquals("Support / Billing / Payments", created!!["menu_path"])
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
        // When the callback runs, the chat must already be finished on the server and SessionEnded
        // already recorded.
        assertEquals("finished", server.chats()[0]["status"])
        assertTrue(events.contains(UjetEventType.SessionEnded))
    }
}
