/*
 * Walks the example host app to the Payments menu under Billing with a stub server whose settings
 * are rewritten so that menu's chat has pre-session smart actions, fills its text and photo rows,
 * and checks that nothing reaches the server until the chat exists. The view lookups search a
 * showing dialog first, then the activity's window, and tap climbs to the clickable ancestor of
 * the matched text. The pending results live in SmartActionManager and SmartActionResultsDelegate,
 * which the test empties before it starts and clearPreSessionResults empties after it.
 */
package co.lorbemex.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.data.model.Chat
import co.lorbemex.android.smartaction.helper.SmartActionResultsDelegate
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.ui.picker.PickerListView
import co.lorbemex.example.ExampleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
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

/** A menu with pre-session smart actions shows them before its chat; their results go out when the chat starts. */
@RunWith(RobolectricTestRunner::class)
class PsaTest {
    /**
     * Read when the test instance is built; JUnit builds one instance per test method.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: AppCompatActivity

    /**
     * Depth-first; a view that is not VISIBLE hides its whole subtree. When text is given the
     * match is cast to TextView, so text may only be used with TextView types.
     */
    private fun <T : View> find(view: View, type: Class<T>, text: String? = null): T? {
        if (view.visibility != View.VISIBLE) return null
        if (type.isInstance(view) && (text == null || (view as TextView).text.toString() == text)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type, text)?.let { return it }
        return null
    }

    /**
     * The dialog's tree is searched first; if nothing there matches, the activity's window is
     * searched too.
     */
    private fun <T : View> find(type: Class<T>, text: String? = null): T? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { find(it.window!!.decorView, type, text) }
            ?: find(activity.window.decorView, type, text)

    /**
     * Climbs from the text to its first clickable ancestor, the row or button a user taps.
     */
    private fun control(text: String): View? {
        var view: View = find(TextView::class.java, text) ?: return null
        while (!view.isClickable) view = view.parent as View
        return view
    }

    private fun tap(text: String) {
        // Waits until enabled, then finds the control again, since the view may have been replaced
        // meanwhile.
        StubServer.waitUntil("$text to be enabled") { control(text)?.isEnabled == true }
        control(text)!!.performClick()
    }

    /** The "Done" mark of the row named [name]. */
    private fun rowDone(name: String): Boolean =
        (control(name)?.findViewById<View>(R.id.smart_action_completed)?.visibility == View.VISIBLE)

    /** The pre-session results this test picked go with its chat only, not with a later test's. */
    @After
    fun clearPreSessionResults() {
        SmartActionManager.clearPendingSmartActions()
        SmartActionResultsDelegate.communication = null
    }

    /**
     * The stub server is restarted with two pairs, each a regular expression and its replacement:
     * each captures the text up to a false flag in the Payments entry and puts it back via $1
     * followed by true, turning on the photo and text settings and the chat's pre-session flag.
     */
    @Test
    fun photoAndTextRowsRunBeforeTheChatAndTheirResultsReachTheServer() {
        // Payments asks for a photo and a text before a chat
        val server = StubServer.restart(
            "(\"Payments\"[\\s\\S]*?\"pre_session_smart_action_setting\": \\{\\s*\"enabled\": )false" to
                "$1true, \"photo\": {\"enabled\": true}, \"text\": {\"enabled\": true}",
            "(\"Payments\"[\\s\\S]*?\"chat\": \\{[^}]*?\"pre_session_smart_action\": )false" to "$1true"
        )
        SmartActionResultsDelegate.communication = null // no chat has run in this app yet
        // Clears results an earlier test in this app may have left.
        SmartActionManager.clearPendingSmartActions()
        // Granted up front, as for a user who has already allowed it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "gallery"; name = "Picker" } })

        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        // The host app's start leaves the UjetActivity intent next in the queue.
        activity = Robolectric.buildActivity(UjetActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        StubServer.waitUntil("the entry screen") { find(TextView::class.java, "Example Help Desk") != null }
        tap("Next")
        StubServer.waitUntil("the menus") { find(PickerListView::class.java) != null }
        tap("Next") // Billing
        StubServer.waitUntil("the child menus") { find(TextView::class.java, "Refunds") != null }
        tap("Next") // Payments
        tap("Chat")
        // Both rows showing means the pre-session screen is in front.
        StubServer.waitUntil("the pre-session rows") { control("Send Photo(s)") != null && control("Send Text Input") != null }

        tap("Send Text Input")
        StubServer.waitUntil("the text dialog") { find(EditText::class.java) != null }
        find(EditText::class.java)!!.setText("My order is A-1234")
        tap("Send")
        // The row's mark and the removed dialog fragment together show the text step finished.
        StubServer.waitUntil("the text row done and its dialog gone") {
            rowDone("Send Text Input") && activity.supportFragmentManager.findFragmentByTag("TextRequestDialogFragment") == null
        }

        tap("Send Photo(s)")
        tap("Choose from library")
        // The gallery request that the library choice started.
        val pick = shadowOf(activity).nextStartedActivityForResult
        val picture = File(app.cacheDir, "receipt.jpg")
        // A real 32 × 24 JPEG in the cache directory gives the picker result a readable file URI.
        ImageIO.write(BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", picture)
        // Returns the file as the gallery's result to the request that started it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        tap("Send") // on the selected photos
        StubServer.waitUntil("the photo row done") { rowDone("Send Photo(s)") && ShadowDialog.getLatestDialog()?.isShowing != true }
        // Neither the text nor the photo is sent before a chat exists.
        assertTrue(server.texts().isEmpty() && server.media().isEmpty())

        tap("Next")
        // Next starts the chat service rather than sending results.
        val chatService = shadowOf(app).nextStartedService
        assertEquals("co.lorbemex.android.service.UjetChatService", chatService.component?.className)
        SmartActionManager.sendPendingResults(Chat().apply { id = 9 }) // as the chat service does once its chat exists
        // Sending is asynchronous, so the test waits for both kinds to arrive.
        StubServer.waitUntil("the results on the server") { server.texts().isNotEmpty() && server.media().isNotEmpty() }
        assertEquals("My order is A-1234", server.texts().single()["text"])
        // The media carry the id of the chat given to sendPendingResults.
        assertEquals(9, server.media().single()["comm_id"])
    }
}
