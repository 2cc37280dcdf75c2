/*
 * Exercises the SDK's phone flows under Robolectric against a stub API server: an in-app IVR call
 * chosen from the channel list, IVR mode set by the host at start, a scheduled call that is later
 * kept and then cancelled, and the refusal of bad numbers. Each test restarts the stub server,
 * then reaches the screens from the example host activity. open turns an intent the app started
 * into a running activity and makes it the current one, which screen reads through its lambda on
 * every lookup. The tests assert on the requests the server recorded, and play the system's part
 * (dialer, call state, service binding) through shadows.
 */
package co.lorbemex.android

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.app.call.inappivr.incall.UjetInAppIvrActivity
import co.lorbemex.android.app.call.phonenumber.PhoneNumberInputFragment
import co.lorbemex.android.app.call.scheduled.call.UjetScheduledCallActivity
import co.lorbemex.android.service.UjetInAppIvrCallService
import co.lorbemex.android.ui.picker.PickerListView
import co.lorbemex.example.ExampleActivity
import co.lorbemex.stubs.ApiServer
import com.google.i18n.phonenumbers.PhoneNumberUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone number and region code screens, in-app IVR calls (also in IVR mode), scheduled calls. */
@RunWith(RobolectricTestRunner::class)
class PhoneTest {
    /**
     * A getter, so each use reads the application of the test that is running rather than one
     * captured earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by open; every screen lookup reads it, so a test must call open before its first
     * screen step.
     */
    private lateinit var activity: AppCompatActivity
    /**
     * The lambda is evaluated on each lookup, so the driver follows whichever activity open
     * assigned last.
     */
    private val screen = ScreenDriver { activity }

    /**
     * Resumed, not merely added, so the screen's views are laid out and accept input when the wait
     * ends.
     */
    private fun waitForPhoneNumberScreen() = StubServer.waitUntil("the phone number screen") {
        activity.supportFragmentManager.fragments.any { it is PhoneNumberInputFragment && it.isResumed }
    }

    /** A valid number of the region the screen shows (a saved number may have set it), and how the server gets it. */
    private fun validNumber(): Pair<String, String> {
        // Reads the calling code the screen shows, such as "+44".
        fun prefix() = screen.find(TextView::class.java) { it.id == R.id.country_code }!!.text.toString()
        // The code can appear after the screen does, so it is read only once it is non-empty.
        StubServer.waitUntil("the region's calling code") { prefix().isNotEmpty() }
        val prefix = prefix()
        val util = PhoneNumberUtil.getInstance()
        // drop(1) removes the plus sign: "+44" becomes 44, whose main region in libphonenumber is
        // GB, and the example mobile number of that region is used.
        val example = util.getExampleNumberForType(util.getRegionCodeForCountryCode(prefix.drop(1).toInt()),
            PhoneNumberUtil.PhoneNumberType.MOBILE)
        // First the national digits to type, then the form the server should receive: the calling
        // code, a space and those digits, as in "+44 7400123456".
        return example.nationalNumber.toString() to "$prefix ${example.nationalNumber}"
    }

    /** Types the number, as a user can once the phone number screen is in front. */
    private fun type(number: String) {
        // Waiting here lets callers type right after a tap that opens or returns to the phone
        // number screen.
        waitForPhoneNumberScreen()
        val field = screen.find(EditText::class.java) { it.id == R.id.phone_number }!!
        // setText replaces the whole field, so typing "" clears it and each call starts from an
        // empty field.
        field.setText(number)
    }

    /** Opens the activity of the type once the app has started it. */
    private fun <T : AppCompatActivity> open(type: Class<T>): T {
        // Assigned inside the wait's lambda so the matching intent is kept once the wait ends.
        var intent: Intent? = null
        StubServer.waitUntil("${type.simpleName} to start") {
            // Each nextStartedActivity call removes one intent from the shadow's queue, so intents
            // started before the wanted one are dropped; a null ends the sequence when the queue
            // is empty.
            intent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == type.name }
            intent != null
        }
        // Built from the app's own intent so its extras reach the activity; setup runs it up to
        // the resumed state, and it becomes the activity that screen reads.
        return Robolectric.buildActivity(type, intent).setup().get().also { activity = it }
    }

    /** From the example host app to the channel list of Billing / Payments. */
    private fun openChannels() {
        // Only starts the host app; open then waits for the UjetActivity intent that follows it.
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        open(UjetActivity::class.java)
        StubServer.waitUntil("the entry screen") { screen.shows("Example Help Desk") }
        // Each Next waits for its screen's text first, since every step loads from the stub
        // server.
        screen.tap("Next")
        StubServer.waitUntil("the menus") { screen.shows("Technical Support") }
        screen.tap("Next")
        StubServer.waitUntil("the child menus") { screen.shows("Refunds") }
        screen.tap("Next")
        StubServer.waitUntil("the channel list") { screen.shows("Schedule a call") }
    }

    /**
     * Polls the server's recorded calls, each a map of request fields, until one passes test, then
     * returns the first that does.
     */
    private fun waitForCall(server: ApiServer, what: String, test: (Map<String, Any?>) -> Boolean): Map<String, Any?> {
        StubServer.waitUntil(what) { server.calls().any(test) }
        return server.calls().first(test)
    }

    @Test
    fun aPhoneNumberWithItsRegionGetsAnInAppIvrCallThatEndsWithTheAgent() {
        // A fresh server per test, so calls recorded by an earlier test are not counted here.
        val server = StubServer.restart()
        openChannels()
        screen.tap(R.id.ujet_channel_phone_call)
        waitForPhoneNumberScreen()

        // Opens the region code list from the calling code row.
        screen.tap(R.id.country_code_layout)
        StubServer.waitUntil("the region code list") { screen.find(ListView::class.java) { it.id == R.id.country_list_view } != null }
        // Searching narrows the list; waiting for exactly one entry makes position 0 the United
        // Kingdom.
        screen.find(EditText::class.java) { it.id == R.id.country_search }!!.setText("United Kingdom")
        val countries = screen.find(ListView::class.java) { it.id == R.id.country_list_view }!!
        StubServer.waitUntil("the country found") { countries.adapter.count == 1 }
        // Taps row 0 through the list's own click path, with a row view made by the adapter.
        countries.performItemClick(countries.adapter.getView(0, null, countries), 0, 0)
        StubServer.waitUntil("the region's calling code") { screen.shows("+44") }

        // Typed after the region change, so the number is read as a United Kingdom number and sent
        // as "+44 7400123456".
        type("7400123456")
        screen.tap("Next")
        val call = waitForCall(server, "the in-app IVR call") { it["type"] == "InAppIvrCall" }
        assertEquals("+44 7400123456", call["phone_number"])
        // The menu id is compared as a Long because the recorded value may come back as any Number
        // type.
        assertEquals(11L, (call["menu_id"] as Number).toLong())
        // The phone number screen closes before the dial step is checked.
        StubServer.waitUntil("the phone number screen to close") { activity.isFinishing }

        // The system's part: the user dials in the dialer; the app's call service runs and can be bound.
        val dial = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_DIAL }
        // The dialled number differs from the user's: the user's number went to the server, and
        // the dial intent carries another one.
        assertEquals("tel:+15555550101", dial.dataString)
        // Puts the phone off-hook, as a dialled call would.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        val serviceIntent = Intent(app, UjetInAppIvrCallService::class.java)
        // Creates the service and delivers one start command (flags 0, start id 1), as the system
        // would after a start request.
        val controller = Robolectric.buildService(UjetInAppIvrCallService::class.java, serviceIntent).create().startCommand(0, 1)
        val service = controller.get()
        // Registers the service as running, so a lookup of running services through
        // ActivityManager finds it.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            this.service = ComponentName(app, UjetInAppIvrCallService::class.java)
        }))
        // A bind with this intent returns the service's own binder, so a component that binds gets
        // the running instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent, serviceIntent.component, service.onBind(serviceIntent))

        // The call screen is opened from the intent the app started once the call was placed.
        open(UjetInAppIvrActivity::class.java)
        StubServer.waitUntil("the running call") {
            // Waits for both the call title and the menu path, so the screen shows the call that
            // was created.
            screen.find(TextView::class.java) { it.text.endsWith("Support call") } != null && screen.shows("Support / Billing / Payments")
        }

        // The server's call id names the call for the agent's actions.
        val id = (call["id"] as Number).toInt()
        // Connecting first and finishing after follow the order of a real call; the screen closes
        // only after the finish.
        server.agentConnectsCall(id, "Alex")
        server.agentFinishesCall(id)
        StubServer.waitUntil("the call screen to close") { activity.isFinishing }
        // The service ended itself once the call was over.
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy() // the system's part once the service stopped itself
    }

    @Test
    fun ivrModeCallsTheHostsIvrNumber() {
        val server = StubServer.restart()
        // With IVR mode the SDK opens the phone number screen directly and dials the host's
        // number.
        Ujet.start(UjetStartOptions.Builder().setIvrMode(true).setIvrPhoneNumber("+15555550199").build())
        open(UjetActivity::class.java)
        waitForPhoneNumberScreen()

        // Uses the region the screen shows, which a number saved by an earlier test may have set.
        val (number, sent) = validNumber()
        type(number)
        screen.tap("Next")
        val call = waitForCall(server, "the in-app IVR call") { it["type"] == "InAppIvrCall" }
        assertEquals(sent, call["phone_number"])
        StubServer.waitUntil("the phone number screen to close") { activity.isFinishing }
        // Drains every remaining started intent so both the call screen and the dial intent can be
        // checked.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertTrue(started.any { it.component?.className == UjetInAppIvrActivity::class.java.name })
        // The dial goes to the number the host passed to setIvrPhoneNumber.
        assertEquals("tel:+15555550199", started.first { it.action == Intent.ACTION_DIAL }.dataString)
    }

    @Test
    fun aBookedSlotIsConfirmedThenKeptAndCancelled() {
        val server = StubServer.restart()
        // Granted up front, as for a user who has already allowed them.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        openChannels()
        screen.tap("Schedule a call")
        // isEmpty == false is false while the picker or its adapter is still null, so the wait
        // holds until slots arrive.
        StubServer.waitUntil("the server's time slots") { screen.find(PickerListView::class.java)?.adapter?.isEmpty == false }
        screen.tap("Next") // the first slot
        // The text can show before the fragment resumes, so both are awaited.
        StubServer.waitUntil("the phone number screen") { screen.shows("What number should we call?") }
        waitForPhoneNumberScreen()
        val (number, sent) = validNumber()
        type(number)
        screen.tap("Next")
        // The call reaches the server only after the recording question is answered.
        StubServer.waitUntil("the recording question") { screen.shows("Yes") }
        screen.tap("Yes")
        val call = waitForCall(server, "the scheduled call") { it["type"] == "ScheduledCall" }
        assertEquals("scheduled", call["status"])
        assertEquals(sent, call["phone_number"])
        StubServer.waitUntil("the confirmation with the booked time") {
            screen.shows("Scheduled call") && screen.find(TextView::class.java) { it.text.startsWith("Your call is scheduled for ") } != null
        }
        assertNull("the message's template shows nowhere", screen.find(TextView::class.java) { it.text.contains("%s") })
        screen.tap("OK")
        StubServer.waitUntil("the SDK to close") { activity.isFinishing }

        // The user opens the SDK again: the booked call shows; first kept, then cancelled.
        for (button in listOf("Keep call", "Cancel call")) {
            // Each pass reopens the SDK from the host app; the first keeps the booked call, the
            // second cancels it.
            Robolectric.buildActivity(ExampleActivity::class.java).setup()
            open(UjetActivity::class.java)
            // The scheduled call screen is started by UjetActivity, so it is opened after it.
            open(UjetScheduledCallActivity::class.java)
            // The booked call shows with the number the server recorded.
            StubServer.waitUntil("the scheduled call") { screen.find(TextView::class.java) { it.text.startsWith("We will call $sent on") } != null }
            screen.tap(button)
            StubServer.waitUntil("the scheduled call screen to close") { activity.isFinishing }
        }
        // single() fails unless exactly one call was recorded, so keeping created no second call
        // and cancelling changed the booked one.
        val cancelled = server.calls().single()
        assertEquals("failed", cancelled["status"])
        assertEquals("end_user_canceled", cancelled["fail_reason"])
        // After the scheduled call screen closes, UjetActivity is started again.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.any { it.component?.className == UjetActivity::class.java.name })
    }

    @Test
    fun anEmptyOrInvalidNumberIsRefused() {
        StubServer.restart()
        openChannels()
        screen.tap(R.id.ujet_channel_phone_call)
        waitForPhoneNumberScreen()
        // Looked up once; its enabled state is read as the field changes.
        val next = activity.findViewById<View>(R.id.next_button)
        // Only the digits are needed here; the server form is not checked.
        val (number, _) = validNumber()

        type(number)
        // A valid number enables Next.
        StubServer.waitUntil("a valid number") { next.isEnabled }
        // Five digits are no valid number of the region, so Next turns disabled.
        type("20155")
        StubServer.waitUntil("the number refused") { !next.isEnabled }
        type(number)
        StubServer.waitUntil("a valid number") { next.isEnabled }
        // The empty field leaves Next enabled, since tap waits for an enabled control; the empty
        // number is refused on tap with a message instead.
        type("")
        screen.tap("Next")
        StubServer.waitUntil("the message") { screen.shows("Please enter a valid phone number.") }
        // The screen stays open after the refusal.
        assertFalse(activity.isFinishing)
    }
}
