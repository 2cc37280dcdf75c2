/*
 * Robolectric tests of the host app's calls to the Ujet SDK, run against StubServer. Most tests
 * restart the server first, and openSdk stands in for a user who opens the SDK from the host
 * activity. SDK state reached through Injection and static Ujet calls is shared, so tests read the
 * state that the SDK screens and calls leave behind. The crash test swaps the default exception
 * handler and the security manager and restores both in finally blocks, so later tests see the JVM
 * as it was.
 */
package co.lorbemex.android

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Process
import android.widget.TextView
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.activity.UjetRestoreActivity
import co.lorbemex.android.app.call.inappivr.incall.UjetInAppIvrActivity
import co.lorbemex.android.app.common.MenuData
import co.lorbemex.android.app.common.SessionEventData
import co.lorbemex.android.common.util.SessionManagerUtil
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.internal.UjetUncaughtExceptionHandler
import co.lorbemex.android.service.UjetChatService
import co.lorbemex.example.ExampleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import java.security.Permission

/** The host app's calls to the SDK beyond start, with the replacement server. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The host's Activity calls Ujet.start; the SDK's first screen opens on the server's company. */
    private fun openSdk(): ActivityController<UjetActivity> {
        // The host activity's start call is recorded rather than launched, so the intent is taken
        // from the application's started activities.
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val intent = shadowOf(app).nextStartedActivity
        val controller = Robolectric.buildActivity(UjetActivity::class.java, intent).setup()
        // The SDK screen is ready only once the server's company name is shown.
        StubServer.waitUntil("the entry screen") {
            controller.get().findViewById<TextView>(R.id.company_name)?.text?.toString() == "Example Help Desk"
        }
        return controller
    }

    /** The device lists the service as running (Robolectric lists none by itself). */
    private fun running(service: Class<*>) {
        // setServices replaces the whole list, so only this service appears as running.
        val info = ActivityManager.RunningServiceInfo().apply { this.service = ComponentName(app, service) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(info))
    }

    @Test
    fun disconnectAnswersWithNothingRunningAndOnceTheSessionEnds() {
        StubServer.restart()
        openSdk()
        assertEquals(UjetStatus.None, Ujet.getStatus())
        var answers = 0
        val callback = object : UjetResponseCallback {
            override fun onFinished() { answers++ }
        }
        // With nothing running, the callback is answered at once.
        Ujet.disconnect(callback)
        assertEquals(1, answers)

        // a chat runs: the callback waits for its end, also while the SDK's screen opens again
        running(UjetChatService::class.java)
        assertEquals(UjetStatus.InChat, Ujet.getStatus())
        Ujet.disconnect(callback)
        // Creating the SDK screen again must not answer the pending callback; only clearSession
        // does.
        Robolectric.buildActivity(UjetActivity::class.java).create()
        assertEquals(1, answers)
        SessionManagerUtil.clearSession() // what the service does when its session has ended
        assertEquals(2, answers)
    }

    @Test
    fun clearUserDataMakesTheNextStartSignInAgain() {
        StubServer.restart()
        openSdk()
        val authenticator = Injection.provideAuthenticator(app)
        // The log proxy token serves as a marker of a sign-in; a different value after
        // clearUserData shows that a new sign-in happened.
        val firstSignIn = authenticator.logProxyAuthToken
        assertNotNull(Injection.provideCompanyRepository(app).cachedCompany)

        Ujet.clearUserData()
        assertNull(authenticator.authToken)
        assertNull(Injection.provideCompanyRepository(app).cachedCompany)
        assertNull(Injection.provideLocalRepository(app).company)
        openSdk()
        assertNotEquals(firstSignIn, authenticator.logProxyAuthToken) // the same server: signed in again
    }

    /** The push collector that Ujet.init starts listens (a push that comes before it is dropped). */
    private fun awaitPushCollector() = Thread.sleep(300)

    @Test
    fun testPushShowsTheNotificationAndOthersAreNotHandled() {
        StubServer.restart()
        awaitPushCollector()
        assertTrue(Ujet.canHandlePush(mutableMapOf("ujet_noti_type" to "test")))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The test push should post a notification with id 100000; the test polls for it because
        // it arrives asynchronously.
        StubServer.waitUntil("the test notification") { notifications.getNotification(100000) != null }
        val notification = notifications.getNotification(100000)
        assertEquals("Push notification successfully configured!", notification.extras.getString("android.text"))
        // Checking for a nonzero icon first keeps the small-icon comparison from passing on two
        // zeros.
        assertNotEquals(0, app.applicationInfo.icon)
        assertEquals(app.applicationInfo.icon, notification.smallIcon.resId)

        // A payload without the type key, or with the chat type, is not taken by the SDK.
        assertFalse(Ujet.canHandlePush(mutableMapOf("message" to "not for the SDK")))
        assertFalse(Ujet.canHandlePush(mutableMapOf("ujet_noti_type" to "chat")))
    }

    @Test
    fun connectCallPushOpensTheInAppIvrCall() {
        StubServer.restart()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        awaitPushCollector()
        // The call id is sent as the string "42" and must arrive as the int extra pstn_call_id.
        val push = mutableMapOf("ujet_noti_type" to "connect_call", "call_id" to "42", "call_type" to "InAppIvrCall")
        assertTrue(Ujet.canHandlePush(push))
        var sdk: Intent? = null
        // nextStartedActivity removes the intent it returns, so the loop keeps the first non-null
        // one.
        StubServer.waitUntil("the SDK to open") { sdk = shadowOf(app).nextStartedActivity; sdk != null }
        assertEquals(UjetActivity::class.java.name, sdk!!.component?.className)
        assertEquals(42, sdk!!.getIntExtra("pstn_call_id", 0))

        val activity = Robolectric.buildActivity(UjetActivity::class.java, sdk).setup().get()
        StubServer.waitUntil("the in-app IVR call") {
            // The SDK screen hands the call to the in-app IVR activity and then finishes.
            shadowOf(activity).nextStartedActivity?.component?.className == UjetInAppIvrActivity::class.java.name
        }
        assertTrue(activity.isFinishing)
        // Waiting for the sign-in to finish keeps it from running into the next test.
        StubServer.waitUntil("the sign-in for the call") { !Injection.provideAuthenticator(app).hasPendingRequest() }
    }

    @Test
    fun hideSdkClosesTheSdkScreen() {
        StubServer.restart()
        val controller = openSdk()
        // hideSDK returns true while an SDK screen exists and false once that screen is destroyed.
        assertTrue(Ujet.hideSDK())
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        assertFalse(Ujet.hideSDK())
    }

    @Test
    fun crashInAnSdkScreenRestoresTheSdk() {
        val server = StubServer.restart()
        // a device installs the crash handler once for its one Application; this run has a new one per test
        val installed = Thread.getDefaultUncaughtExceptionHandler()
        // An earlier Ujet.init in this JVM left its handler installed. Resetting to that handler's
        // oldHandler makes the next init wrap the original handler, not stack a second wrapper.
        Thread.setDefaultUncaughtExceptionHandler((installed as? UjetUncaughtExceptionHandler)?.oldHandler)
        Ujet.init(app)
        try {
            val controller = openSdk()
            // On the main thread runOnUiThread runs the block at once, so runCatching catches the
            // throw; the !! fails the test if nothing is thrown.
            val crash = runCatching { controller.get().runOnUiThread { throw IllegalStateException("broken screen") } }
                .exceptionOrNull()!!
            // the main thread's death goes to the default handler; the device's process death is played here
            withoutExit { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash) }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed)
        }
        // The SDK's handler kills the process and schedules UjetRestoreActivity as the relaunch.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        val restore = shadowOf(app).nextStartedActivity
        assertEquals(UjetRestoreActivity::class.java.name, restore.component?.className)

        // the new process: the restore screen tells the user, reports the crash and opens the SDK again
        val activity = Robolectric.buildActivity(UjetRestoreActivity::class.java, restore).setup().get()
        assertEquals(app.getString(R.string.ujet_error_call_unknown), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        assertEquals(UjetActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // The crash is reported to the log proxy only after the restore screen has run.
        StubServer.waitUntil("the crash report at the log proxy") {
            server.logs().any { it["message"].toString().contains("Uncaught exception in thread") }
        }
    }

    @Test
    fun errorLogsReachTheLogProxyWhenTheSdkCloses() {
        val server = StubServer.restart()
        val controller = openSdk()
        // With no session to end, disconnect logs an error; pausing and stopping the SDK screen
        // sends the logs.
        Ujet.disconnect(null) // logs an error line
        controller.pause().stop()
        StubServer.waitUntil("the logs at the log proxy") {
            server.logs().any { it["message"] == "End communication request received" }
        }
    }

    @Test
    fun eventListenerHearsCreatedResumedAndEndedSessions() {
        StubServer.restart()
        val events = mutableListOf<UjetEventType>()
        Ujet.setUjetEventNotificationListener(object : UjetEventListener {
            override fun onEvent(eventType: UjetEventType, eventData: HashMap<*, *>) {
                events.add(eventType)
            }
        })
        val sessions = Injection.provideUjetEventNotificationManager()
        val data = SessionEventData(MenuData("1", "Support", "Support", null), "chat", "7", "example-user", 0, 0, null, null, null, null)
        // a session whose screen opened before it was created is reported resumed; the next one is not
        sessions.isSessionResumed = true
        sessions.notifySessionStarted(data)
        sessions.notifySessionEnded(data)
        sessions.notifySessionStarted(data)
        sessions.notifySessionEnded(data)
        assertEquals(listOf(UjetEventType.SessionCreated, UjetEventType.SessionResumed, UjetEventType.SessionEnded,
            UjetEventType.SessionCreated, UjetEventType.SessionEnded), events)
    }

    /** Runs [block] with System.exit refused (it throws instead), as a dead process's last steps. */
    private fun withoutExit(block: () -> Unit) {
        val previous = System.getSecurityManager()
        // Installing a security manager needs a JVM that still allows it; newer JDKs refuse unless
        // started with java.security.manager=allow.
        System.setSecurityManager(object : SecurityManager() {
            // Every other check is allowed, so only System.exit is refused.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) { throw SecurityException("exit $status") }
        })
        // Only the SecurityException from the refused exit is swallowed; any other failure in the
        // block still fails the test.
        try {
            block()
        } catch (e: SecurityException) {
            // the process would have ended here
        } finally {
            System.setSecurityManager(previous)
        }
    }
}
