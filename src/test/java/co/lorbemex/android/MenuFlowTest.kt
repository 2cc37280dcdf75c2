package co.lorbemex.android

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.ui.picker.PickerListView
import co.lorbemex.example.ExampleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J15-J18, J33: the language picker, the server's menu tree to a channel list, the loading state, the shared dialogs. */
@RunWith(RobolectricTestRunner::class)
class MenuFlowTest {
    private lateinit var activity: AppCompatActivity

    private fun <T : View> find(view: View, type: Class<T>, text: String? = null): T? {
        if (view.visibility != View.VISIBLE) return null
        if (type.isInstance(view) && (text == null || (view as TextView).text.toString() == text)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type, text)?.let { return it }
        return null
    }

    /** The screen and the dialog over it, if one shows. */
    private fun <T : View> find(type: Class<T>, text: String? = null): T? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { find(it.window!!.decorView, type, text) }
            ?: find(activity.window.decorView, type, text)

    private fun shows(text: String) = find(TextView::class.java, text) != null

    /** Taps the control that shows the text, once it is enabled (as a user can only then). */
    private fun tap(text: String) {
        fun control(): View? {
            var view: View = find(TextView::class.java, text) ?: return null
            while (!view.isClickable) view = view.parent as View
            return view
        }
        StubServer.waitUntil("$text to be enabled") { control()?.isEnabled == true }
        control()!!.performClick()
    }

    private fun picker() = find(PickerListView::class.java)

    private fun pickerItems(): List<String> {
        val adapter = picker()?.adapter ?: return emptyList()
        return (0 until adapter.count).map { adapter.getItem(it) as String }.filter { it.isNotEmpty() }
    }

    /** Taps the picker's row with the text. */
    private fun pick(text: String) {
        fun row() = picker()?.let { find(it, TextView::class.java, text) }
        StubServer.waitUntil("$text in the picker") { row() != null }
        val list = picker()!!
        val row = row()!!
        list.performItemClick(row, list.getPositionForView(row), 0L)
    }

    private fun openEntryScreen() {
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        activity = Robolectric.buildActivity(UjetActivity::class.java, intent).setup().get()
        StubServer.waitUntil("the entry screen") { shows("Example Help Desk") }
    }

    @Test
    fun picksALanguageOfTheCompany() {
        StubServer.restart()
        openEntryScreen()
        tap("English") // the language item of the entry screen's toolbar
        StubServer.waitUntil("the language picker") { pickerItems() == listOf("English", "Spanish") }

        pick("Spanish")
        tap("Next")
        StubServer.waitUntil("the entry screen in the chosen language") { shows("Example Help Desk") && shows("Spanish") }
    }

    @Test
    fun walksTheMenuTreeToTheChannels() {
        StubServer.restart()
        openEntryScreen()

        tap("Next")
        StubServer.waitUntil("the menus") { pickerItems().isNotEmpty() }
        assertEquals(listOf("Billing", "Technical Support"), pickerItems())

        tap("Next") // the first menu is the one picked
        StubServer.waitUntil("the child menus") { pickerItems() == listOf("Payments", "Refunds") }

        tap("Next")
        StubServer.waitUntil("the channel list with the server's wait time") { shows("Chat") && shows("Wait time: 1 minute") }
    }

    @Test
    fun aTopicWithoutChannelsIsRefused() {
        StubServer.restart("(\"phone_number\": null,[^}]*\"instant_enabled\": )true" to "$1false") // Refunds' only channel
        openEntryScreen()
        tap("Next")
        StubServer.waitUntil("the menus") { pickerItems() == listOf("Billing", "Technical Support") }
        tap("Next")
        StubServer.waitUntil("the child menus") { pickerItems() == listOf("Payments", "Refunds") }

        pick("Refunds")
        tap("Next")
        StubServer.waitUntil("the alert") { shows("This topic is not available right now. Please choose another one.") }
        tap("OK")
        StubServer.waitUntil("the SDK's screen to close") { activity.isFinishing }
    }

    @Test
    fun aMenuKeyWithOneChannelOpensItOnTheLoadingState() {
        StubServer.restart()
        Ujet.start(UjetStartOptions.Builder().setMenuKey("refunds").build())
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        activity = Robolectric.buildActivity(UjetActivity::class.java, intent).setup().get()

        StubServer.waitUntil("the call's loading state") { shows("CALL") && shows("Connecting you…") }
        StubServer.waitUntil("the call asking for the microphone") {
            shadowOf(activity).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.RECORD_AUDIO) == true
        }
    }

    @Test
    fun deniedNotificationsAreExplainedBeforeTheEntryScreen() {
        StubServer.restart()
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        activity = Robolectric.buildActivity(UjetActivity::class.java, intent).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1)) // the user denies
        StubServer.waitUntil("the confirmation dialog") { shows("Allow notifications") && shows("Settings") }
        tap("Continue")
        StubServer.waitUntil("the entry screen") { shows("Example Help Desk") }
    }
}
