/*
 * Tests what a chat screen shows beyond the live talk: earlier chats' messages, a downloaded
 * transcript, check-in answers and after-hours panels. Each test restarts the stub server,
 * sometimes rewriting its seed data. It then opens a chat through ExampleChat, either queued
 * (openChat) or already assigned by id (openAssignedChat), and keeps the service controller and
 * screen. agent posts to the server's agent endpoints by full path, so each call names its chat
 * id. The service field is nullable so a test can end one chat's service, clear it and open
 * another; the @After hook destroys whichever is left.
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
import androidx.appcompat.app.AppCompatActivity
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.app.chat.UjetChatActivity
import co.lorbemex.android.app.chat.view.ChatAfterHoursView
import co.lorbemex.android.app.chat.view.CheckInAfterHoursView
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
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** In a chat opened from the example host app: history of earlier chats, transcript, check-in, after-hours. */
@RunWith(RobolectricTestRunner::class)
class ChatHistoryTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: ApiServer
    /**
     * Null before a chat opens and between the two chats of theEarlierChatShowsAboveTheNewOne.
     */
    private var service: ServiceController<UjetChatService>? = null
    private lateinit var activity: AppCompatActivity
    private val screen = ScreenDriver { activity }

    @After
    fun stopService() {
        service?.destroy()
    }


    /** The agent's side: a request to the server's agent endpoints. */
    private fun agent(path: String, body: String = "{}") = ExampleChat.agent(server, path, body.toByteArray())

    /** From the example host app to the channel list, then Chat, as ChatTest does: the service runs and the chat screen opens. */
    private fun openChat() {
        ExampleChat.open().let { service = it.service; activity = it.activity }
    }

    /**
     * The activity manager's shadow, used to clear its list of running services between chats.
     */
    private fun activityManager() = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)

    private fun openAssignedChat(id: Int) {
        ExampleChat.openAssigned(server, id).let { service = it.service; activity = it.activity }
    }

    @Test
    fun theEarlierChatShowsAboveTheNewOne() {
        // Rating is switched off in the seed data for this test, which ends chat 1 and then opens
        // a second chat.
        server = StubServer.restart(""""rating_enabled": true""" to """"rating_enabled": false""")
        openAssignedChat(1)
        agent("chats/1/messages", """{"type": "text", "content": "Your refund was sent today."}""")
        val input = activity.findViewById<EditText>(UiResourceIds.id.message_edit_text)
        input.setText("Thank you")
        // The keyboard's send action posts the message, so chat 1 then holds two messages on the
        // server: the agent's and the user's.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        StubServer.waitUntil("the user's message on the server") { server.chatMessages(1).size == 2 }
        agent("chats/1/end")
        // Waits until the service's message manager sees the chat closed before the service is
        // destroyed.
        StubServer.waitUntil("the chat ended") { service!!.get().messageManager?.isChatClosed == true }
        // Destroys the first chat's service, clears the field so @After does not destroy it again,
        // and empties the running-service list before the second chat opens.
        service!!.destroy()
        service = null
        activityManager().setServices(emptyList())

        openAssignedChat(2)
        // The second chat must show both of chat 1's messages under a Today header.
        StubServer.waitUntil("the earlier chat's messages") { screen.shows("Your refund was sent today.") && screen.shows("Thank you") }
        assertTrue(screen.shows("Today"))
        agent("chats/2/messages", """{"type": "text", "content": "Welcome back!"}""")
        StubServer.waitUntil("the new chat's message") { screen.shows("Welcome back!") }
    }

    @Test
    fun theTranscriptDownloadsAsAPdfAndOpens() {
        server = StubServer.restart()
        openAssignedChat(1)
        agent("chats/1/messages", """{"type": "text", "content": "Here is your receipt."}""")
        StubServer.waitUntil("the agent's message") { screen.shows("Here is your receipt.") }

        activity.findViewById<View>(UiResourceIds.id.escalate_button).performClick() // the chat's options
        screen.tap("Download transcript")
        val opened = nextStartedView()
        assertEquals("application/pdf", opened.type) // the saved name has no extension
        assertEquals("finished", server.transcripts()[0]["status"])
        // The file is looked up in the cache directory by the last path segment of the viewed URI.
        val file = File(app.cacheDir, opened.data!!.lastPathSegment!!)
        // ISO-8859-1 maps each byte to one char, so the PDF's bytes read without decoding errors
        // and both the header and the message text can be matched.
        assertTrue(file.readText(Charsets.ISO_8859_1).startsWith("%PDF-1.4"))
        assertTrue(file.readText(Charsets.ISO_8859_1).contains("Here is your receipt."))
    }

    private fun nextStartedView(): Intent {
        var intent: Intent? = null
        StubServer.waitUntil("the transcript opened") {
            // Drains started activities up to the first ACTION_VIEW, dropping the others; an empty
            // queue ends the sequence and leaves intent null for the next try.
            intent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            intent != null
        }
        return intent!!
    }

    @Test
    fun checkInAnswersReachTheServerAndARejoinAfterHoursShowsThePanel() {
        server = StubServer.restart()
        openChat()
        StubServer.waitUntil("the queued chat on the server") { server.chats().size == 1 }
        agent("chats/1/check_in/request")
        StubServer.waitUntil("the check-in") { screen.shows("Still there?") }
        screen.tap("I'm here")
        // The server records both the chat's check-in status and the action of the answer.
        StubServer.waitUntil("the answer on the server") { server.chats()[0]["check_in_status"] == "confirmed" }
        assertEquals("confirm", server.checkInAnswers()[0]["action"])

        // A second check-in is left to time out, which pauses the chat. After-hours is switched on
        // before Rejoin, so rejoining shows the after-hours panel, and the server keeps timed_out.
        agent("chats/1/check_in/request")
        agent("chats/1/check_in/time_out")
        StubServer.waitUntil("the paused chat") { screen.shows("Chat paused") }
        agent("after_hours", """{"enabled": true}""")
        screen.tap("Rejoin")
        StubServer.waitUntil("the after-hours panel") { screen.find(CheckInAfterHoursView::class.java) != null }
        assertTrue(screen.shows("Our support hours are 9am to 5pm, Monday to Friday."))
        assertEquals("timed_out", server.chats()[0]["check_in_status"])
    }

    @Test
    fun aChatAfterHoursShowsTheAfterHoursMessage() {
        // Switches after-hours on in the seed data, so the chat opens to the after-hours view and
        // no chat is created on the server.
        server = StubServer.restart(""""after_hours": \{\s*"enabled": false""" to """"after_hours": {"enabled": true""")
        openChat()
        StubServer.waitUntil("the after-hours view") { screen.find(ChatAfterHoursView::class.java) != null }
        assertTrue(screen.shows("Our support hours are 9am to 5pm, Monday to Friday."))
        assertTrue(server.chats().isEmpty())
    }
}
