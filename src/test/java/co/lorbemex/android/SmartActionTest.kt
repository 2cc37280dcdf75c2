/*
 * Opens an assigned chat through ExampleChat against a stub server, then plays the agent's side:
 * requestSmartAction creates a request, the test hands the returned push data to
 * Ujet.canHandlePush, and the SDK opens the matching dialog over ChatFragment and posts the result
 * or cancellation to the server. Tests read the request's status there, from notified through
 * finished or canceled. endChat runs after each test: it stops any co-browse session, resets the
 * alert provider, disconnects a chat the server knows of and destroys the chat service, so the
 * next test starts without them.
 */
package co.lorbemex.android

import android.Manifest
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
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.app.chat.ChatFragment
import co.lorbemex.android.app.chat.UjetChatActivity
import co.lorbemex.android.cobrowse.StandInCobrowse
import co.lorbemex.android.modulemanager.entrypoints.cobrowse.Cobrowse
import co.lorbemex.android.service.UjetChatService
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.example.ExampleActivity
import co.lorbemex.stubs.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import javax.imageio.ImageIO

/**
 * During a chat opened from the example host app, an agent's smart-action requests reach the SDK by push
 * (the data the host hands to Ujet.canHandlePush), open their dialogs over the chat screen and send their results
 * to the server.
 */
@RunWith(RobolectricTestRunner::class)
class SmartActionTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: ApiServer
    /**
     * Set by openChat; endChat checks it so tests that never opened a chat skip the teardown.
     */
    private lateinit var service: ServiceController<UjetChatService>
    private lateinit var activity: AppCompatActivity

    @After
    fun endChat() {
        // An active co-browse session is stopped the way the end user would, through the chat
        // screen's handler.
        if (StandInCobrowse.getSessionState() != Cobrowse.State.INACTIVE) { // the end user ends it
            (activity.supportFragmentManager.findFragmentByTag("ChatFragment") as ChatFragment).getCoBrowseUI().coBrowseHandler.stopSession()
        }
        // Puts back a provider that overrides nothing, undoing a test's own provider.
        Ujet.setCoBrowseAlertProvider(object : CoBrowseAlertProvider() {})
        // Without openChat there is no service or server to clean up.
        if (!::service.isInitialized) return
        // Disconnects only when the server recorded a chat, and waits for its callback.
        if (server.chats().isNotEmpty()) {
            var ended = false
            Ujet.disconnect(object : UjetResponseCallback {
                override fun onFinished() { ended = true }
            })
            StubServer.waitUntil("the chat to end") { ended }
        }
        // The service is destroyed last, once the chat has ended.
        service.destroy()
    }

    /**
     * Matches the text of a TextView or a FancyButton; a view that is not VISIBLE hides its
     * subtree.
     */
    private fun <T : View> find(view: View, type: Class<T>, text: String? = null): T? {
        if (view.visibility != View.VISIBLE) return null
        if (type.isInstance(view) && (text == null || (view as? TextView)?.text?.toString() == text ||
                (view as? FancyButton)?.text?.toString() == text)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type, text)?.let { return it }
        return null
    }

    /**
     * Searches a showing dialog first, then the activity's window.
     */
    private fun <T : View> find(type: Class<T>, text: String? = null): T? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { find(it.window!!.decorView, type, text) }
            ?: find(activity.window.decorView, type, text)

    /** The clickable control that shows the text, in the dialog on top or else on the screen. */
    private fun control(text: String): View? {
        // A text view is tried before a FancyButton; the loop then climbs to the first clickable
        // ancestor.
        var view: View = find(TextView::class.java, text) ?: find(FancyButton::class.java, text) ?: return null
        while (!view.isClickable) view = view.parent as View
        return view
    }

    private fun tap(text: String) {
        // Waits until the control is enabled, then finds it again and clicks.
        StubServer.waitUntil("$text to be enabled") { control(text)?.isEnabled == true }
        control(text)!!.performClick()
    }

    /** A smart-action dialog over the chat screen, by its tag. */
    private fun dialog(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?


    /** From the example host app to the channel list, then Chat, as ChatTest does; an agent takes the chat. */
    private fun openChat() {
        // A fresh server per chat, kept so endChat can disconnect through it.
        server = StubServer.restart()
        ExampleChat.openAssigned(server).let { service = it.service; activity = it.activity }
    }

    /** The agent requests a smart action; the host hands the push to the SDK, which marks it notified. */
    private fun push(type: String, message: String): Int {
        // The request goes to chat 1 of the chats channel; data is the push payload.
        val data = server.requestSmartAction("chats", 1, type, message)
        // true means the SDK took the payload as one it handles.
        assertTrue(Ujet.canHandlePush(data.toMutableMap()))
        // The payload carries the request's id as a string.
        val id = data.getValue("smart_action_id").toInt()
        // A status past "requested" means the SDK answered the push.
        StubServer.waitUntil("the $type push to be acknowledged") { server.smartAction(id)["status"] != "requested" }
        return id
    }

    @Test
    fun aTextRequestOpensTheTextDialogAndItsAnswerReachesTheServer() {
        openChat()
        val id = push("request_text", "Please type your order number")
        // Answers are filtered by this request's id, so other texts do not count.
        fun answers() = server.texts().filter { it["smart_action_id"] == id }.map { it["text"] }
        StubServer.waitUntil("the text dialog over the chat") { dialog("TextRequestDialogFragment")?.dialog?.isShowing == true }
        assertEquals("notified", server.smartAction(id)["status"])
        // The request's message is shown as a toast.
        assertEquals("Please type your order number", ShadowToast.getTextOfLatestToast())

        val input = find(EditText::class.java)!!
        StubServer.waitUntil("the Send button") { control("Send") != null }
        val send = control("Send")!!
        // Whitespace only keeps Send disabled, and a click then sends nothing.
        input.setText("   ")
        assertFalse("an empty answer cannot be sent", send.isEnabled)
        send.performClick()
        assertTrue(answers().isEmpty())

        // Real text enables Send.
        input.setText("Order A-1234")
        assertTrue(send.isEnabled)
        send.performClick()
        StubServer.waitUntil("the text on the server") { answers().isNotEmpty() }
        assertEquals(listOf("Order A-1234"), answers())
        assertEquals("finished", server.smartAction(id)["status"])
    }

    @Test
    fun aPhotoRequestUploadsThePickedPicture() {
        openChat()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "gallery"; name = "Picker" } })
        val id = push("request_photo", "Please send a photo of the receipt")

        // The photo request's source dialog offers the library option.
        tap("Choose from library")
        val pick = shadowOf(activity).nextStartedActivityForResult
        // The library choice asks for content with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val picture = File(app.cacheDir, "receipt.jpg")
        // A real 32 × 24 JPEG in the cache directory gives the result a readable file URI.
        ImageIO.write(BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", picture)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))

        tap("Send") // on the selected photos
        // The upload is asynchronous, so the test waits for media tied to this request.
        StubServer.waitUntil("the photo on the server") { server.media().any { it["smart_action_id"] == id } }
        val media = server.media().first { it["smart_action_id"] == id }
        assertEquals("chats", media["comm_type"])
        // The stored bytes for the media id are non-empty, so the file's content was uploaded.
        assertTrue(server.mediaBytes((media["media_id"] as Number).toInt()).isNotEmpty())
        assertEquals("finished", server.smartAction(id)["status"])
    }

    @Test
    fun aCobrowseRequestAsksTheHostsProviderAndTheServerRecordsTheSession() {
        val asked = mutableListOf<String>()
        // Records each activation request and consents at once, without drawing a dialog.
        Ujet.setCoBrowseAlertProvider(object : CoBrowseAlertProvider() {
            override fun showCoBrowseSessionActivationRequestDialog(
                context: Context, dialogInstance: (DialogFragment) -> Unit, consentStatus: (Boolean) -> Unit
            ) {
                asked += "activation"
                consentStatus(true)
            }
        })
        openChat()
        val id = push("cobrowse", "The agent would like to see your screen")

        StubServer.waitUntil("the co-browse session on the server") { server.cobrowseSessions().isNotEmpty() }
        // The provider was asked exactly once.
        assertEquals(listOf("activation"), asked)
        val session = server.cobrowseSessions()[0]
        assertEquals("agent", session["from"])
        // The session code the server recorded is the one StandInCobrowse carries.
        assertEquals(StandInCobrowse.sessionCode, session["code"])
        assertEquals("finished", server.smartAction(id)["status"])
    }

    @Test
    fun withoutAProviderTheSdkAsksAndARefusalCancelsTheRequest() {
        Ujet.setCoBrowseAlertProvider(object : CoBrowseAlertProvider() {}) // a host that draws none of the dialogs
        openChat()
        val id = push("cobrowse", "The agent would like to see your screen")

        // With no dialog drawn by the provider, the SDK shows its own Allow and Deny; Deny cancels
        // the request.
        tap("Deny")
        StubServer.waitUntil("the request canceled on the server") { server.smartAction(id)["status"] == "canceled" }
        assertTrue(server.cobrowseSessions().isEmpty())

        // A later request can still be allowed after a refusal.
        val next = push("cobrowse", "The agent would like to see your screen")
        tap("Allow")
        StubServer.waitUntil("the co-browse session on the server") { server.cobrowseSessions().isNotEmpty() }
        assertEquals("finished", server.smartAction(next)["status"])
        assertEquals("the refused request stays so", "canceled", server.smartAction(id)["status"])
    }

    @Test
    fun videoScreenshotAndVerificationRequestsOpenTheirFlowsOverTheChat() {
        openChat()
        val video = push("request_video", "Please record the noise")
        // The video request opens a source dialog.
        StubServer.waitUntil("the video source dialog") { dialog("VideoSourceDialogFragment") != null }
        // Cancelling the dialog, as back does, cancels the request on the server.
        dialog("VideoSourceDialogFragment")!!.dialog!!.cancel() // back
        StubServer.waitUntil("the video request canceled") { server.smartAction(video)["status"] == "canceled" }

        val screenshot = push("request_screenshot", "Please share a screenshot")
        StubServer.waitUntil("the screenshot consent") { dialog("ScreenshotConfirmDialogFragment") != null }
        // Cancel on the consent dialog cancels the screenshot request.
        tap("Cancel")
        StubServer.waitUntil("the screenshot request canceled") { server.smartAction(screenshot)["status"] == "canceled" }

        push("request_verify", "Please verify it is you")
        // The biometric prompt is found as a child fragment of ChatFragment under the androidx
        // biometric tag.
        val chat = activity.supportFragmentManager.findFragmentByTag("ChatFragment")!!
        StubServer.waitUntil("the biometric prompt") {
            chat.childFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment") != null
        }
    }
}
