/*
 * Checks the SDK's start path end to end: StubServer is restarted first so the entry screen loads
 * fresh data, the example host Activity is set up and must start UjetActivity, and that Activity,
 * built from the captured intent, must show the company name the server serves.
 */
package co.lorbemex.android

import android.widget.TextView
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.example.ExampleActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's Activity calls Ujet.start; UjetActivity opens on the entry screen with the server's company. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startOpensTheEntryScreen() {
        StubServer.restart()
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(UjetActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(UjetActivity::class.java, intent).setup().get()
        // The name arrives asynchronously, so this polls while running the main looper and fails
        // after a minute.
        StubServer.waitUntil("the company's name") {
            activity.findViewById<TextView>(R.id.company_name)?.text?.toString() == "Example Help Desk"
        }
    }
}
