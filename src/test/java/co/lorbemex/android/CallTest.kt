/*
 * Drives the SDK's call flows end to end under Robolectric against a stub server that each test
 * restarts, sometimes after rewriting its seed data with a regex replacement. Each test reaches a
 * call through the example host app, a start option or an incoming push. It then plays the
 * system's part: it runs the call service and opens the in-call screen from the intents the SDK
 * started. The agent's side is played with HTTP posts to the server's agent endpoints, and poll
 * advances the main looper's clock so the SDK's timed polls of the call run. Events from the SDK's
 * listener collect in events, and the @After hook destroys any call service that was started.
 */
package co.lorbemex.android

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.activity.incomingcall.UjetIncomingCallActivity
import co.lorbemex.android.app.call.incall.UjetCallActivity
import co.lorbemex.android.modulemanager.entrypoints.call.CallTransport
import co.lorbemex.android.modulemanager.entrypoints.call.CallTransportState
import co.lorbemex.android.service.UjetCallService
import co.lorbemex.example.ExampleActivity
import co.lorbemex.stubs.ApiServer
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** A call: instant call, voicemail, incoming call push, Ujet.disconnect. */
@RunWith(RobolectricTestRunner::class)
class CallTest {
    /**
     * The Robolectric application; its shadow records the activities and services started, the
     * granted permissions and the service bindings.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: ApiServer
    private lateinit var activity: AppCompatActivity
    /**
     * The lambda is read on each use, so reassigning activity moves the driver to the newest
     * screen without a new driver.
     */
    private val screen = ScreenDriver { activity }
    /**
     * Every event type the listener sees, in order and with duplicates; tests only check whether a
     * type is present.
     */
    private val events = mutableListOf<UjetEventType>()

    /** The example host app to the channel list of a menu of the server's tree (Billing > Payments, or Technical Support). */
    private fun openChannels(vararg path: String) {
        // Registered before the host app starts, so every event of the flow below lands in events.
        listenToEvents()
        // Starting the host app makes the SDK start its activity; the next line takes that start
        // from the shadow application and builds the screen from its intent.
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        activity = Robolectric.buildActivity(UjetActivity::class.java, started(UjetActivity::class.java)).setup().get()
        StubServer.waitUntil("the entry screen") { screen.shows("Example Help Desk") }
        screen.tap("Next")
        // Each name is picked and confirmed in turn, so path must follow the server's menu tree
        // from the top down; an empty path goes straight from the entry screen to the channel
        // list.
        for (menu in path) {
            screen.pick(menu)
            screen.tap("Next")
        }
        StubServer.waitUntil("the channel list") { screen.shows("Call now") }
    }

    private fun listenToEvents() = Ujet.setUjetEventNotificationListener(object : UjetEventListener {
        override fun onEvent(eventType: UjetEventType, eventData: HashMap<*, *>) { events += eventType }
    })

    /** The next activity (or service) the app started with this class, skipping others. */
    private fun started(type: Class<*>, service: Boolean = false): Intent {
        var intent: Intent? = null
        StubServer.waitUntil("${type.simpleName} to be started") {
            // Drains the shadow's queue of started intents. Each entry of another class is dropped
            // for good. The loop stops at the first match, or when the queue is empty, in which
            // case waitUntil runs the block again.
            while (true) {
                val next = (if (service) shadowOf(app).nextStartedService else shadowOf(app).nextStartedActivity) ?: break
                if (next.component?.className == type.name) { intent = next; break }
            }
            intent != null
        }
        // intent is set here once waitUntil has seen the block return true.
        return intent!!
    }

    /**
     * Plays the host's part for the call service: the system runs the service the SDK started (and lists it as
     * running), and binds the in-call screen to it.
     */
    private fun runCallService(): ServiceController<UjetCallService> {
        // The SDK's start of the service is only recorded by the shadow, so the test builds the
        // service itself from that same intent.
        val intent = started(UjetCallService::class.java, service = true)
        val controller = Robolectric.buildService(UjetCallService::class.java, intent)
        // Binding to the service's component returns the service's own binder, which is how the
        // in-call screen reaches the running service.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, UjetCallService::class.java), controller.get().onBind(intent))
        // Lists the service as running for any SDK code that asks the activity manager which
        // services run.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, UjetCallService::class.java) }))
        // Creates the service and then delivers one start command with flags 0 and start id 1, as
        // for a first start.
        controller.create().startCommand(0, 1)
        // Kept in callService so the @After hook can destroy it.
        return controller.also { callService = it }
    }

    /**
     * Null when a test started no call service; only runCallService sets it, and a later call
     * would replace it.
     */
    private var callService: ServiceController<UjetCallService>? = null

    /** The system destroys the call service once the test is over (it keeps the SDK's call until then). */
    @After
    fun stopCallService() {
        callService?.destroy()
    }

    /** Whether the call's audio (the VoIP transport) is connected. */
    private fun audioConnected(service: UjetCallService) =
        (UjetCallService::class.java.getDeclaredField("callTransport").apply { isAccessible = true }
            .get(service) as CallTransport?)?.state == CallTransportState.Connected

    private fun openCallScreen() {
        // Like openChannels, it builds the screen from the intent the SDK started, dropping
        // earlier starts of other activities.
        activity = Robolectric.buildActivity(UjetCallActivity::class.java, started(UjetCallActivity::class.java)).setup().get()
    }

    /**
     * last() throws on an empty list, so callers wait for a call to reach the server first.
     */
    private fun lastCall() = server.calls().last()

    /**
     * Null instead of a throw when there is no call yet, so it can be polled from the start.
     */
    private fun callStatus() = server.calls().lastOrNull()?.get("status")

    /** The agent's side of the server acts on the call (or, with "incoming", calls the end user). */
    private fun agent(action: String, body: String = "{}"): String {
        // Only "incoming" targets no existing call. Every other action goes to the newest call's
        // id: for example, assign on call 1 posts to agent/calls/1/assign. The id is a parsed JSON
        // Number, hence toInt.
        val path = if (action == "incoming") "agent/calls/incoming" else "agent/calls/${(lastCall()["id"] as Number).toInt()}/$action"
        val connection = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        // Any status other than 200 fails the test here, before the body is read.
        assertEquals(200, connection.responseCode)
        // The body is returned unparsed; ringIncomingCall parses it for the push payload.
        return connection.inputStream.bufferedReader().readText()
    }

    /** Lets the SDK's next poll of the call run (every 5 s before it connects, every 30 s after). */
    private fun poll(until: String, seconds: Long = 5, condition: () -> Boolean) {
        // A 60 s wall-clock limit on the waiting itself, apart from the simulated time idled
        // below.
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $until" }
            // Moves the main looper's clock on by seconds so the SDK's timed poll fires without
            // real waiting. The short real sleep then lets work on other threads finish before the
            // condition is checked again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
            Thread.sleep(100)
        }
    }

    /** The in-call control with the label. */
    private fun button(label: String): ImageButton =
        (screen.find(activity.window.decorView, TextView::class.java, label)!!.parent as ViewGroup).findViewById(R.id.ujet_call_button)

    /**
     * Without these grants, the SDK asks for the microphone on Call now, as
     * aRefusedMicrophoneStartsNoCall shows.
     */
    private fun grantMicrophone() =
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)

    @Test
    fun callNowConnectsToTheAgentMutesTurnsTheSpeakerOnAndEnds() {
        // A fresh server per test, so server.calls() starts empty and size checks count only this
        // test's calls.
        server = StubServer.restart()
        grantMicrophone()
        openChannels("Billing", "Payments")
        screen.tap("Call now")
        // Answering Yes makes the SDK start the call service, which runCallService then picks up.
        StubServer.waitUntil("the recording question") { screen.shows("Yes") && screen.shows("No") }
        screen.tap("Yes")
        // The service runs and is bound before the in-call screen opens, since the screen binds to
        // it.
        val service = runCallService().get()
        openCallScreen()
        StubServer.waitUntil("the call on the server") { server.calls().size == 1 }
        assertEquals("queued", callStatus())
        assertEquals("Support / Billing / Payments", lastCall()["menu_path"])
        assertTrue(screen.shows("Connecting…"))

        // Assigns an agent to the queued call; poll then idles in 5 s steps until the VoIP
        // transport reports Connected.
        agent("assign", """{"agent_name": "Dana"}""")
        poll("the call to connect its audio") { audioConnected(service) }
        // After connect, poll lets the SDK's next poll bring the agent's name onto the screen.
        agent("connect")
        poll("the agent") { screen.shows("Dana") }
        assertTrue(events.contains(UjetEventType.SessionCreated))

        // Mute both selects its button and mutes the system microphone; turning the speaker on
        // afterwards must leave mute selected.
        button("Mute").performClick()
        assertTrue(button("Mute").isSelected)
        assertTrue(app.getSystemService(AudioManager::class.java).isMicrophoneMute)
        button("Speaker").performClick()
        assertTrue(button("Speaker").isEnabled && button("Speaker").isSelected)
        assertTrue(button("Mute").isSelected)

        // Ending from the screen must finish the call on the server, end the session, drop the
        // transport and finish the in-call activity.
        screen.tap("End call")
        StubServer.waitUntil("the server to hold the call's end") { callStatus() == "finished" }
        StubServer.waitUntil("the session to end") { events.contains(UjetEventType.SessionEnded) }
        assertFalse(audioConnected(service))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRefusedMicrophoneStartsNoCall() {
        server = StubServer.restart()
        openChannels("Billing", "Payments")
        screen.tap("Call now")
        // With no grant, Call now asks for the permission; the answer gives -1 (denied) for every
        // permission asked.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { -1 })
        StubServer.waitUntil("the explanation") {
            ShadowToast.getTextOfLatestToast() == "Microphone permission is needed for calls."
        }
        // The channel list stays on screen and no call reached the server.
        assertTrue(screen.shows("Call now"))
        assertTrue(server.calls().isEmpty())
    }

    @Test
    fun aVoicemailIsRecorded() {
        // Rewrites the seed data: the group keeps the entry's text from the phone_number key up to
        // the voicemail_reason key, staying inside one object, and $1 restores it with long_wait
        // in place of null.
        server = StubServer.restart("(\"phone_number\": \"\\+15555550103\",[^}]*\"voicemail_reason\": )null" to "$1\"long_wait\"")
        grantMicrophone()
        openChannels("Technical Support")
        screen.tap("Voicemail")
        runCallService()
        openCallScreen()
        // By the time the recording screen shows, the server's call status is already voicemail.
        StubServer.waitUntil("the recording") { screen.shows("Recording your voicemail…") }
        assertEquals("voicemail", callStatus())
        assertEquals("long_wait", lastCall()["voicemail_reason"])

        screen.tap("End call")
        // Ending a voicemail leaves voicemail_recorded on the server rather than finished.
        StubServer.waitUntil("the server to hold the voicemail") { callStatus() == "voicemail_recorded" }
    }

    @Test
    fun disconnectEndsACallStartedByAMenuKeyAndAnswersItsCallback() {
        server = StubServer.restart()
        grantMicrophone()
        // No host app here, so the listener is set by hand, and start with a menu key opens the
        // SDK's activity directly.
        listenToEvents()
        Ujet.start(UjetStartOptions.Builder().setMenuKey("refunds").build())
        activity = Robolectric.buildActivity(UjetActivity::class.java, started(UjetActivity::class.java)).setup().get()
        // The device's WebView runs the network test page; Robolectric's does not, so the run plays it: the page
        // finishes and each evaluated script answers "null".
        val answered = mutableSetOf<Any>()
        StubServer.waitUntil("the recording question") {
            screen.find(activity.window.decorView, WebView::class.java)?.let { wv ->
                val web = shadowOf(wv)
                // answered holds each WebView and callback already handled, so each page finish
                // and callback answer fires once even though waitUntil reruns the block.
                if (answered.add(wv)) web.webViewClient.onPageFinished(wv, web.lastLoadedUrl)
                web.lastEvaluatedJavascriptCallback?.let { if (answered.add(it)) it.onReceiveValue("null") }
            }
            screen.shows("Yes")
        }
        screen.tap("Yes")
        runCallService()
        // Waits for both the server's queued status and the session event, so that disconnect acts
        // on a live call.
        StubServer.waitUntil("the call's session") { callStatus() == "queued" && events.contains(UjetEventType.SessionCreated) }

        var answeredCallback = false
        // Disconnect must answer its callback and abandon the call, which the server marks failed
        // with end_user_abandoned.
        Ujet.disconnect(object : UjetResponseCallback { override fun onFinished() { answeredCallback = true } })
        StubServer.waitUntil("the callback") { answeredCallback }
        StubServer.waitUntil("the server to hold the call's end") { callStatus() == "failed" }
        assertEquals("end_user_abandoned", lastCall()["fail_reason"])
        assertTrue(events.contains(UjetEventType.SessionEnded))
    }

    /** The agent calls the signed-in end user; the push the host hands on rings the incoming-call screen. */
    @Test
    fun aMenuKeyWithAPreferredCallGoesStraightToTheCall() {
        // Sets direct_access_key to technical on the menu named Technical Support. The group runs
        // from that name to the key that follows the first closing brace.
        server = StubServer.restart("(\"Technical Support\",[^}]*\\},\\s*\"direct_access_key\": )null" to "$1\"technical\"")
        grantMicrophone()
        // With the call channel preferred, the flow goes from the recording question to the call,
        // with no channel list.
        Ujet.start(UjetStartOptions.Builder().setMenuKey("technical")
            .setPreferredChannel(UjetPreferredChannel.UjetPreferredChannelCall).build())
        activity = Robolectric.buildActivity(UjetActivity::class.java, started(UjetActivity::class.java)).setup().get()
        StubServer.waitUntil("the recording question") { screen.shows("Yes") && screen.shows("No") }
        screen.tap("Yes")
        runCallService()
        StubServer.waitUntil("the call on the server") { server.calls().size == 1 }
        // The call carries the menu the key resolved to; the expected id comes from the stub
        // server's data.
        assertEquals(2, (lastCall()["menu_id"] as Number).toInt())
    }

    private fun ringIncomingCall(): AppCompatActivity {
        listenToEvents()
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        activity = Robolectric.buildActivity(UjetActivity::class.java, started(UjetActivity::class.java)).setup().get()
        StubServer.waitUntil("the entry screen") { screen.shows("Example Help Desk") }
        // The incoming action makes the server call end user 1 and answer with the push the host
        // would receive; its values are flattened to strings.
        val answer = JsonParser.parseString(agent("incoming", """{"end_user_id": 1, "menu_id": "11", "agent_name": "Sam"}""")).asJsonObject
        val push = answer.getAsJsonObject("push").entrySet().associate { it.key to it.value.asString }
        // The SDK must claim the push and start the ringing screen, which is then built from the
        // started intent.
        assertTrue(Ujet.canHandlePush(push.toMutableMap()))
        return Robolectric.buildActivity(UjetIncomingCallActivity::class.java, started(UjetIncomingCallActivity::class.java))
            .setup().get()
    }

    @Test
    fun anIncomingCallIsDeclinedOrAcceptedAndConnects() {
        server = StubServer.restart()
        grantMicrophone()
        // This local shadows the class field: from here, screen is the ringing activity, not the
        // ScreenDriver.
        var screen = ringIncomingCall()
        // the ringing screen shows over the lock screen and turns the screen on
        assertTrue(screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED != 0)
        // Declining fails the call with end_user_rejected; the second ring then makes a new call,
        // which lastCall() follows.
        screen.findViewById<View>(R.id.dismiss_call).performClick()
        StubServer.waitUntil("the server to hold the declined call") { callStatus() == "failed" }
        assertEquals("end_user_rejected", lastCall()["fail_reason"])

        screen = ringIncomingCall()
        screen.findViewById<View>(R.id.accept_call).performClick()
        // Accepting finishes the ringing screen at once and starts the call service with the new
        // call's id in its intent.
        assertTrue(screen.isFinishing)
        val service = runCallService()
        // The default of 0 makes this check fail if the call_id extra is missing.
        assertEquals((lastCall()["id"] as Number).toInt(), service.intent.getIntExtra("call_id", 0))
        poll("the call to connect its audio") { audioConnected(service.get()) }
        agent("end")
        // The server's push of the end reaches the call service, which ends the session before its next poll (30 s).
        assertTrue(Ujet.canHandlePush(mutableMapOf("ujet_noti_type" to "call_finished", "call_id" to "${(lastCall()["id"] as Number).toInt()}", "call_type" to "IncomingCall")))
        // Up to 50 rounds, each of 100 ms simulated and 50 ms real time, so 5 s of simulated time
        // in all. That is well short of the 30 s poll, so only the push can end the session. any
        // stops at the first round that sees SessionEnded.
        assertTrue((1..50).any {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
            events.contains(UjetEventType.SessionEnded)
        })
    }
}
