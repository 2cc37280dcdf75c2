/*
 * Checks the rating screen the SDK offers at start when a stored chat has rating enabled. rate
 * seeds the local rate repository with chat 8, starts ExampleActivity and then UjetActivity from
 * the intent it started, expects UjetCsatActivity next, then sets 4 stars and a comment and taps
 * Submit. held reads what the stub server stored for chats/8. The tests differ only in the server:
 * running, stopped and then restarted before Resend, or rating the same session twice.
 */
package co.lorbemex.android

import android.app.Activity
import android.view.KeyEvent
import android.widget.EditText
import android.widget.RatingBar
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.app.csat.UjetCsatActivity
import co.lorbemex.android.data.model.Chat
import co.lorbemex.android.internal.Injection
import co.lorbemex.example.ExampleActivity
import co.lorbemex.stubs.ApiServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rating of the last session, offered on the next start while it is pending. */
@RunWith(RobolectricTestRunner::class)
class CsatTest {
    private lateinit var activity: Activity
    private val screen = ScreenDriver { activity }
    private val app get() = RuntimeEnvironment.getApplication()

    /** The last chat (id 8) asked for a rating; the host app starts the SDK again; the user gives 4 stars and a comment. */
    private fun rate() {
        val rates = Injection.provideLocalRepository(app).rateRepository
        // rating_enabled is what makes the next UjetActivity start open the rating screen for chat
        // 8.
        rates.saveChat(rates.uson.fromJson("""{"id": 8, "rating_enabled": true}""", Chat::class.java))
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        Robolectric.buildActivity(UjetActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val intent = shadowOf(app).nextStartedActivity
        // The intent UjetActivity starts must name UjetCsatActivity before that activity is built
        // from it.
        assertEquals(UjetCsatActivity::class.java.name, intent.component!!.className)
        activity = Robolectric.buildActivity(UjetCsatActivity::class.java, intent).setup().get()
        StubServer.waitUntil("the rating screen") { screen.shows("How was your experience?") }
        val bar = activity.findViewById<RatingBar>(R.id.rating_bar)
        // Four right presses on the rating bar. The later assertion that 4 was stored depends on
        // these presses ending at four stars.
        repeat(4) { bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) }
        activity.findViewById<EditText>(R.id.ujet_session_feedback).setText("Solved in minutes")
        screen.tap("Submit")
    }

    /**
     * Returns the rating and feedback pair, or null when the server holds nothing for chats/8.
     */
    private fun held(server: ApiServer) = server.ratings()["chats/8"]?.let { it["rating"] to it["feedback"] }

    @Test
    fun sendsTheRating() {
        val server = StubServer.restart()
        rate()
        StubServer.waitUntil("the thanks") { screen.shows("Your rating has been sent.") }
        assertEquals(4 to "Solved in minutes", held(server))
    }

    @Test
    fun aRatingThatCannotBeSentIsSentAgain() {
        // Restarts and then stops the server, so the Submit inside rate fails.
        StubServer.restart().stop() // the network is gone
        rate()
        StubServer.waitUntil("the retry") { screen.shows("Your rating could not be sent.") }
        // A fresh server, which held reads below; the failed rating must reach it on Resend.
        val server = StubServer.restart() // the network is back
        screen.tap("Resend")
        StubServer.waitUntil("the thanks") { screen.shows("Your rating has been sent.") }
        assertEquals(4 to "Solved in minutes", held(server))
    }

    @Test
    fun aRefusedRatingOffersTheRetry() {
        val server = StubServer.restart()
        rate()
        StubServer.waitUntil("the thanks") { screen.shows("Your rating has been sent.") }
        // A second rating of the same chat 8. Its refusal leaves the first rating as the stored
        // one.
        rate() // the same session again: the server keeps one rating per session
        StubServer.waitUntil("the retry") { screen.shows("Your rating could not be sent.") }
        screen.tap("Skip")
        StubServer.waitUntil("the rating screen to close") { activity.isFinishing }
        assertEquals(4 to "Solved in minutes", held(server))
    }
}
