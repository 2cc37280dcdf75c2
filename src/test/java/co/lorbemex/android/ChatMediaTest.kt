/*
 * Runs the SDK's chat, opened from the example host app, against a stub server that is restarted
 * for each test, and checks photos and virtual-agent messages end to end. openChat must run first,
 * because it sets the server, the service controller and the chat activity that screen, agent,
 * inMessages and endChat read later. A user's photo travels through the actions menu, a
 * SmartActionActivity that asks a gallery for content, and a dialog's Send button before it
 * reaches the server. Agent messages are posted through agent and then looked for both on screen
 * and in the server's records. endChat runs after every test and closes the session before the
 * service is destroyed.
 */
package co.lorbemex.android

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.app.chat.UjetChatActivity
import co.lorbemex.android.service.UjetChatService
import co.lorbemex.android.smartaction.ui.host.SmartActionActivity
import co.lorbemex.android.ui.UiResourceIds
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.example.ExampleActivity
import co.lorbemex.stubs.ApiServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import javax.imageio.ImageIO

/** Attachments and virtual-agent messages in a chat opened from the example host app. */
@RunWith(RobolectricTestRunner::class)
class ChatMediaTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: ApiServer
    private lateinit var service: ServiceController<UjetChatService>
    /**
     * Set only by openChat. ScreenDriver and inMessages read it each time they are used, not when
     * it is built.
     */
    private lateinit var activity: AppCompatActivity
    private val screen = ScreenDriver { activity }

    /** The chat ends (the host's Ujet.disconnect) and its service stops, so no session stays open for later tests. */
    @After
    fun endChat() {
        // A test that failed before openChat leaves service unset, so there is no chat to end and
        // no service to destroy.
        if (!::service.isInitialized) return
        var ended = false
        // The callback only sets a flag; the wait below polls that flag from the test thread.
        Ujet.disconnect(object : UjetResponseCallback {
            override fun onFinished() { ended = true }
        })
        StubServer.waitUntil("the chat to end") { ended }
        // This is checked after the callback: the notification manager's active-session flag must
        // also be false before the service is destroyed.
        StubServer.waitUntil("the host told the session ended") {
            !co.lorbemex.android.internal.UjetEventNotificationManager.getInstance().isSessionActive
        }
        // The service is destroyed only after both waits, so it is still running while the chat
        // ends.
        service.destroy()
    }

    /** The shown view with the id in the chat's message list. */
    private fun <T : View> inMessages(id: Int): T? {
        val list = activity.findViewById<ViewGroup>(R.id.message_recycler_view)
        // Depth-first search in child order that returns the first visible view with the id. A
        // view that is not VISIBLE hides its whole subtree, so a matching child under a hidden row
        // is never returned.
        fun search(view: View): View? = when {
            view.visibility != View.VISIBLE -> null
            view.id == id -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { search(view.getChildAt(it)) }
            else -> null
        }
        // The cast is unchecked. If another type of view has the same id, the caller fails only
        // when it uses the result as T.
        @Suppress("UNCHECKED_CAST")
        return search(list) as T?
    }


    /** The agent's side of chat 1. */
    private fun agent(path: String, body: ByteArray = "{}".toByteArray(), contentType: String = "application/json") =
        ExampleChat.agent(server, "chats/1/$path", body, contentType)

    /**
     * Encodes the string as bytes and keeps the default JSON content type.
     */
    private fun agent(path: String, body: String) = agent(path, body.toByteArray())

    /**
     * Keeps only messages whose author starts with end_user_, so the agent's messages are not
     * counted.
     */
    private fun userMessages() = server.chatMessages(1).filter { (it["author"] as String).startsWith("end_user_") }

    /**
     * A blank 32×24 RGB image encoded as PNG. The same bytes are uploaded and later compared with
     * the cached file.
     */
    private fun picture(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /** From the example host app to the channel list, then Chat, as ChatTest does; an agent takes the chat. */
    private fun openChat() {
        server = StubServer.restart()
        ExampleChat.openAssigned(server).let { service = it.service; activity = it.activity }
    }

    @Test
    fun aPhotoTheUserPicksIsStoredByTheServerAndSentIntoTheChat() {
        openChat()
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "gallery"; name = "Picker" } })
        activity.findViewById<View>(UiResourceIds.id.chat_actions_menu_button).performClick()
        StubServer.waitUntil("the chat's actions") { activity.findViewById<View>(R.id.select_photo_from_library_container) != null }
        activity.findViewById<View>(R.id.select_photo_from_library_container).performClick()

        // The chat starts SmartActionActivity; the test builds it here from the intent that was
        // started.
        val picker = Robolectric.buildActivity(SmartActionActivity::class.java, ExampleChat.nextStarted(SmartActionActivity::class.java)).setup().get()
        // This request's intent is passed to receiveResult below so that the result answers this
        // request.
        val pick = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val picture = File(app.cacheDir, "receipt.png").apply { writeBytes(picture()) }
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // The dialog's Send label can appear a little after the result arrives, so the test waits
        // for it before searching again.
        StubServer.waitUntil("the selected photo") { ShadowDialog.getLatestDialog()?.let { screen.find(it.window!!.decorView, TextView::class.java, "Send") } != null }
        var send: View = screen.find(ShadowDialog.getLatestDialog().window!!.decorView, TextView::class.java, "Send")!!
        // Climbs from the label to the nearest clickable ancestor, because the label itself may
        // not handle clicks.
        while (!send.isClickable) send = send.parent as View
        send.performClick()

        StubServer.waitUntil("the photo on the server") { server.media().isNotEmpty() }
        val media = server.media()[0]
        // The stored media has to belong to chat 1.
        assertEquals(listOf("chats", 1), listOf(media["comm_type"], media["comm_id"]))
        assertTrue(server.mediaBytes((media["media_id"] as Number).toInt()).isNotEmpty())
        StubServer.waitUntil("the photo's message in the conversation") { userMessages().isNotEmpty() }
        val body = userMessages()[0]["body"].toString()
        // The message must name the same media_id the server stored, which links the chat message
        // to the upload. The body is given as the failure message.
        assertTrue(body, body.contains("\"type\":\"photo\"") && body.contains("\"media_id\":${media["media_id"]}"))
        StubServer.waitUntil("the photo in the chat") { inMessages<ImageView>(R.id.photo_image_view) != null }
    }

    @Test
    fun anAgentsPhotoIsFetchedFromTheServerAndShows() {
        openChat()
        val bytes = picture()
        val boundary = "agent-boundary"
        // A multipart body made by hand, holding one part named media with a PNG filename. The
        // boundary lines use CRLF and must match the boundary in the content type passed below.
        val body = ("--$boundary\r\nContent-Disposition: form-data; name=\"media\"; filename=\"invoice.png\"\r\n" +
            "Content-Type: image/png\r\n\r\n").toByteArray() + bytes + "\r\n--$boundary--\r\n".toByteArray()
        agent("media", body, "multipart/form-data; boundary=$boundary")

        StubServer.waitUntil("the agent's photo in the chat") {
            inMessages<ImageView>(R.id.media_image_view)?.drawable != null
        }
        // The shown photo is cached under ujetFileAttachmentsCache with the part's filename and
        // must be byte for byte the uploaded image.
        assertArrayEquals(bytes, File(app.cacheDir, "ujetFileAttachmentsCache/invoice.png").readBytes())
    }

    @Test
    fun aVirtualAgentsCardsAndQuickRepliesShowAndATappedReplyIsSent() {
        openChat()
        agent("virtual_agent/messages", """{"type": "content_card", "cards": [
            {"title": "Premium plan", "subtitle": "All channels", "body": "Twice the minutes", "link": "https://example.com/premium"}]}""")
        StubServer.waitUntil("the content card") { screen.shows("Premium plan") && screen.shows("All channels") }

        agent("virtual_agent/messages", """{"type": "sticky_button", "title": "What is your question about?", "buttons": [
            {"title": "Invoices", "action": "quick_reply"}, {"title": "Delivery", "action": "quick_reply"}]}""")
        StubServer.waitUntil("the question and its quick replies") {
            screen.shows("What is your question about?") && screen.shows("Invoices") && screen.shows("Delivery")
        }
        screen.tap("Delivery")
        StubServer.waitUntil("the reply on the server") { userMessages().isNotEmpty() }
        // The tapped quick reply is sent as the message's content.
        assertTrue(userMessages()[0]["body"].toString().contains("\"content\":\"Delivery\""))
        // The test also waits for the quick replies to leave the screen after the tap.
        StubServer.waitUntil("the quick replies gone") { !screen.shows("Invoices") }
    }
}
