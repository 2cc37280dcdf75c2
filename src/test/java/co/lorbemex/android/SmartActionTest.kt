package co.lorbemex.android

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import co.lorbemex.android.cobrowse.StandInCobrowse
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.model.Chat
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.modulemanager.entrypoints.cobrowse.Cobrowse
import co.lorbemex.android.service.common.MediaUploader
import co.lorbemex.android.smartaction.SmartActionListener
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.smartaction.ui.cobrowse.CoBrowseUI
import co.lorbemex.android.smartaction.ui.verification.BiometricsVerification
import co.lorbemex.stubs.ApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * J28, J13: an agent's smart-action requests reach a running chat by push (the data the host hands to
 * Ujet.canHandlePush), open their dialogs over the session screen and send their results to the server.
 * [SessionScreen] stands for the chat screen: it answers the smart-action handling the chat service runs, as the
 * chat screen does (routeOngoingSmartAction over its fragment manager).
 */
@RunWith(RobolectricTestRunner::class)
class SmartActionTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: ApiServer
    private lateinit var activity: FragmentActivity
    private lateinit var screen: SessionScreen

    /** The session screen of chat [chatId], with the push handling its service starts. */
    private fun openChat(chatId: Int) {
        server = StubServer.restart()
        val chat = Chat().apply { id = chatId }
        LocalRepository.getInstance(app, Configuration.getInstance()).chat = chat
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        screen = SessionScreen()
        activity.supportFragmentManager.beginTransaction().add(screen, "session").commitNow()
        SmartActionManager.initializePushEvents(activity, activity.lifecycleScope, screen.listener, screen.uploads)
        SmartActionManager.clearPendingSmartActions() // no pre-session results left in this process by another test
        SmartActionManager.sendPendingResults(chat) // as the chat service does once its chat exists
    }

    private fun push(type: String, message: String): Int {
        val data = server.requestSmartAction("chats", 7, type, message)
        assertTrue(Ujet.canHandlePush(data.toMutableMap()))
        val id = data.getValue("smart_action_id").toInt()
        StubServer.waitUntil("the $type push to be acknowledged") { server.smartAction(id)["status"] != "requested" }
        return id
    }

    private fun <T : View> find(view: View, type: Class<T>, text: String? = null): T? {
        if (view.visibility != View.VISIBLE) return null
        if (type.isInstance(view) && (text == null || (view as TextView).text.toString() == text)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type, text)?.let { return it }
        return null
    }

    private fun <T : View> inDialog(type: Class<T>, text: String? = null): T? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { find(it.window!!.decorView, type, text) }

    /** The clickable control that shows the text in the dialog on top. */
    private fun control(text: String): View {
        StubServer.waitUntil("$text in the dialog") { inDialog(TextView::class.java, text) != null }
        var view: View = inDialog(TextView::class.java, text)!!
        while (!view.isClickable) view = view.parent as View
        return view
    }

    @Test
    fun aTextRequestOpensTheTextDialogAndItsAnswerReachesTheServer() {
        openChat(7)
        val id = push("request_text", "Please type your order number")
        StubServer.waitUntil("the text dialog") { inDialog(EditText::class.java) != null }
        assertTrue(screen.toasts.contains("Please type your order number"))

        val input = inDialog(EditText::class.java)!!
        val send = control("Send")
        input.setText("   ")
        assertFalse("an empty answer cannot be sent", send.isEnabled)
        send.performClick()
        assertTrue(server.texts().isEmpty())

        input.setText("Order A-1234")
        assertTrue(send.isEnabled)
        send.performClick()
        StubServer.waitUntil("the text on the server") { server.texts().isNotEmpty() }
        assertEquals("Order A-1234", server.texts()[0]["text"])
        assertEquals(id, server.texts()[0]["smart_action_id"])
        assertEquals("finished", server.smartAction(id)["status"])

        // the answered action no longer blocks the next request
        push("request_text", "And your postcode?")
        StubServer.waitUntil("the next text dialog") { inDialog(EditText::class.java)?.text?.isEmpty() == true }
    }

    @Test
    fun aPhotoRequestUploadsThePickedPicture() {
        openChat(7)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
            android.content.pm.ResolveInfo().apply {
                activityInfo = android.content.pm.ActivityInfo().apply { packageName = "gallery"; name = "Picker" }
            })
        val id = push("request_photo", "Please send a photo of the receipt")

        control("Choose from library").performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val picture = File(app.cacheDir, "receipt.jpg")
        ImageIO.write(BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", picture)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))

        control("Send").performClick() // on the selected photos
        StubServer.waitUntil("the photo on the server") { server.media().isNotEmpty() }
        val media = server.media()[0]
        assertEquals(id, media["smart_action_id"])
        assertEquals("chats", media["comm_type"])
        assertTrue(server.mediaBytes((media["media_id"] as Number).toInt()).isNotEmpty())
        assertEquals("finished", server.smartAction(id)["status"])
    }

    @Test
    fun aCobrowseRequestAsksTheHostsProviderAndTheServerRecordsTheSession() {
        val asked = mutableListOf<String>()
        Ujet.setCoBrowseAlertProvider(object : CoBrowseAlertProvider() {
            override fun showCoBrowseSessionActivationRequestDialog(
                context: Context, dialogInstance: (DialogFragment) -> Unit, consentStatus: (Boolean) -> Unit
            ) {
                asked += "activation"
                consentStatus(true)
            }
        })
        openChat(7)
        val id = push("cobrowse", "The agent would like to see your screen")

        StubServer.waitUntil("the co-browse session on the server") { server.cobrowseSessions().isNotEmpty() }
        assertEquals(listOf("activation"), asked)
        val session = server.cobrowseSessions()[0]
        assertEquals("agent", session["from"])
        assertEquals(StandInCobrowse.sessionCode, session["code"])
        assertEquals("finished", server.smartAction(id)["status"])
        screen.listener.getCoBrowseUI()!!.coBrowseHandler.stopSession() // the end user ends it
        StubServer.waitUntil("the session to end") { StandInCobrowse.getSessionState() == Cobrowse.State.INACTIVE }
    }

    @Test
    fun withoutAProviderTheSdkAsksAndARefusalCancelsTheRequest() {
        Ujet.setCoBrowseAlertProvider(object : CoBrowseAlertProvider() {}) // a host that draws none of the dialogs
        openChat(7)
        val id = push("cobrowse", "The agent would like to see your screen")

        StubServer.waitUntil("the SDK's consent dialog") {
            screen.childFragmentManager.findFragmentByTag("FRAGMENT_REQUEST_COBROWSE") != null
        }
        control("Deny").performClick()
        StubServer.waitUntil("the request canceled on the server") { server.smartAction(id)["status"] == "canceled" }
        assertTrue(server.cobrowseSessions().isEmpty())
    }
}

/** Stands for the session screen; its [listener] answers the chat service's smart-action calls as the chat screen does. */
internal class SessionScreen : Fragment() {
    private lateinit var verification: BiometricsVerification
    val toasts = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        verification = BiometricsVerification(requireActivity(), this)
    }

    val listener = object : SmartActionListener {
        override fun showToast(message: String) { toasts += message }
        override fun showDialog(title: String, message: String) {}
        override fun isVisible(): Boolean = isResumed
        override fun getView(): View? = view
        override fun getFragmentManager(): FragmentManager? = parentFragmentManager
        override fun getCoBrowseUI(): CoBrowseUI? = CoBrowseUI(requireActivity(),
            LocalRepository.getInstance(requireContext(), Configuration.getInstance()),
            Injection.provideApiManager(requireContext()), this@SessionScreen)
        override fun showMessage(message: String) {}
        override fun dismiss() = SmartActionManager.routeOngoingSmartAction(verification, parentFragmentManager, false)
    }

    val uploads = object : MediaUploader.MediaUploadListener {
        override fun onUploadStart(mediaFiles: Array<out MediaFile>) {}
        override fun onUploadComplete(successMediaFiles: Array<out MediaFile>, failedMediaFiles: Array<out MediaFile>) {}
    }
}
