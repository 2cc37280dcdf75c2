/*
 * Drives the SDK's screens from the example host app against the stub server: the language picker,
 * the menu tree down to a channel list, a FAQ page, a topic with no channel, a menu key that jumps
 * to a call, and the notification-permission dialog. Each test restarts the stub server, some with
 * a regex and its replacement, then builds UjetActivity from the intent the host recorded.
 * ScreenDriver reads the activity through a lambda, so it follows each new value of the activity
 * field.
 */
package co.lorbemex.android

import android.Manifest
import android.webkit.WebView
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

/** The language picker, the server's menu tree to a channel list, the loading state, the shared dialogs. */
@RunWith(RobolectricTestRunner::class)
class MenuFlowTest {
    private lateinit var activity: AppCompatActivity
    private val screen = ScreenDriver { activity }

    private fun picker() = screen.find(PickerListView::class.java)

    private fun pickerItems(): List<String> {
        // When no picker is on screen the list is empty, so the waits keep polling.
        val adapter = picker()?.adapter ?: return emptyList()
        // Empty entries are dropped, which leaves only named items to compare.
        return (0 until adapter.count).map { adapter.getItem(it) as String }.filter { it.isNotEmpty() }
    }

    private fun openEntryScreen() {
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        // ExampleActivity starts UjetActivity during setup. Robolectric only records that start,
        // so the activity is built from the recorded intent.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        activity = Robolectric.buildActivity(UjetActivity::class.java, intent).setup().get()
        StubServer.waitUntil("the entry screen") { screen.shows("Example Help Desk") }
    }

    @Test
    fun picksALanguageOfTheCompany() {
        StubServer.restart()
        openEntryScreen()
        screen.tap("English") // the language item of the entry screen's toolbar
        StubServer.waitUntil("the language picker") { pickerItems() == listOf("English", "Spanish") }

        screen.pick("Spanish")
        screen.tap("Next")
        StubServer.waitUntil("the entry screen in the chosen language") { screen.shows("Example Help Desk") && screen.shows("Spanish") }
    }

    @Test
    fun walksTheMenuTreeToTheChannels() {
        StubServer.restart()
        openEntryScreen()

        screen.tap("Next")
        StubServer.waitUntil("the menus") { pickerItems().isNotEmpty() }
        assertEquals(listOf("Billing", "Technical Support"), pickerItems())

        screen.tap("Next") // the first menu is the one picked
        StubServer.waitUntil("the child menus") { pickerItems() == listOf("Payments", "Refunds") }

        screen.tap("Next")
        // The channel list also shows the wait time that the server reports.
        StubServer.waitUntil("the channel list with the server's wait time") { screen.shows("Chat") && screen.shows("Wait time: 1 minute") }
    }

    @Test
    fun aCompanysFaqPageGoesOnToTheMenusThroughContactSupport() {
        // $1 keeps the captured text up to the enabled value, so only false becomes true within
        // the FAQ settings.
        StubServer.restart("(\"faq_settings\": \\{\\s*\"enabled\": )false" to "$1true")
        openEntryScreen()
        screen.tap("Next")
        StubServer.waitUntil("the FAQ page") { screen.shows("Contact support") }
        // The FAQ page is a WebView, and the test reads back the URL it loaded.
        assertEquals("https://example.com/faq", shadowOf(screen.find(WebView::class.java)).lastLoadedUrl)

        screen.tap("Contact support")
        StubServer.waitUntil("the menus") { pickerItems() == listOf("Billing", "Technical Support") }
        screen.pick("Technical Support")
        screen.tap("Next")
        StubServer.waitUntil("the channel list") { screen.shows("Call now") }
    }

    @Test
    fun aTopicWithoutChannelsIsRefused() {
        // [^}]* cannot cross a closing brace, so the match stays inside the object that has the
        // null phone number and turns its instant_enabled to false.
        StubServer.restart("(\"phone_number\": null,[^}]*\"instant_enabled\": )true" to "$1false") // Refunds' only channel
        openEntryScreen()
        screen.tap("Next")
        StubServer.waitUntil("the menus") { pickerItems() == listOf("Billing", "Technical Support") }
        screen.tap("Next")
        StubServer.waitUntil("the child menus") { pickerItems() == listOf("Payments", "Refunds") }

        screen.pick("Refunds")
        screen.tap("Next")
        // A topic left with no channel shows this alert instead of a channel list, and OK closes
        // the SDK's screen.
        StubServer.waitUntil("the alert") { screen.shows("This topic is not available right now. Please choose another one.") }
        screen.tap("OK")
        StubServer.waitUntil("the SDK's screen to close") { activity.isFinishing }
    }

    @Test
    fun aMenuKeyWithOneChannelOpensItOnTheLoadingState() {
        StubServer.restart()
        // A menu key skips the entry screen and the menus, and its single channel opens at once.
        Ujet.start(UjetStartOptions.Builder().setMenuKey("refunds").build())
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        activity = Robolectric.buildActivity(UjetActivity::class.java, intent).setup().get()

        StubServer.waitUntil("the call's loading state") { screen.shows("CALL") && screen.shows("Connecting you…") }
        StubServer.waitUntil("the call asking for the microphone") {
            // Robolectric records the microphone request, and the test reads it back from the
            // activity.
            shadowOf(activity).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.RECORD_AUDIO) == true
        }
    }

    @Test
    fun deniedNotificationsAreExplainedBeforeTheEntryScreen() {
        StubServer.restart()
        // With notifications denied, UjetActivity asks for the permission as soon as it is set up,
        // before the entry screen appears.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        activity = Robolectric.buildActivity(UjetActivity::class.java, intent).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))

        // -1 is PackageManager.PERMISSION_DENIED. The result is passed in by hand because no user
        // answers the request in the sandbox.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1)) // the user denies
        StubServer.waitUntil("the confirmation dialog") { screen.shows("Allow notifications") && screen.shows("Settings") }
        // Continue dismisses the dialog without opening Settings, and the entry screen follows.
        screen.tap("Continue")
        StubServer.waitUntil("the entry screen") { screen.shows("Example Help Desk") }
    }
}
