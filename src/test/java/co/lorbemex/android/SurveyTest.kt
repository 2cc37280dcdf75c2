/*
 * Tests the survey screen that UjetActivity opens instead of its entry screen when the stored last
 * chat has an unanswered survey. Each test restarts StubServer before openSurvey, which seeds the
 * local rate repository, starts the host and UjetActivity, and follows the intent it starts to
 * UjetSurveyActivity. The tests then drive the screen through ScreenDriver and read what the
 * server recorded with surveyAnswers. They also check that closing the survey leaves no rated
 * communication stored.
 */
package co.lorbemex.android

import android.app.Activity
import android.view.KeyEvent
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.app.survey.UjetSurveyActivity
import co.lorbemex.android.data.model.Chat
import co.lorbemex.android.internal.Injection
import co.lorbemex.example.ExampleActivity
import co.lorbemex.stubs.ApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The survey of the last session, opened on the next start while it is unanswered. */
@RunWith(RobolectricTestRunner::class)
class SurveyTest {
    private lateinit var activity: Activity
    /**
     * ScreenDriver gets a lambda rather than the Activity because activity is set only in
     * openSurvey; the lambda reads the field on each use.
     */
    private val screen = ScreenDriver { activity }
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the repository is asked for again from Injection on every access.
     */
    private val rates get() = Injection.provideLocalRepository(app).rateRepository

    /** The last chat (id 7) asked for a survey that was not answered; the host app starts the SDK again. */
    private fun openSurvey() {
        // Seeds what openSurvey needs: chat 7 with its survey enabled, then marked unanswered; the
        // assertion below expects UjetActivity to start UjetSurveyActivity from that state.
        rates.saveChat(rates.uson.fromJson("""{"id": 7, "survey_enabled": true}""", Chat::class.java))
        rates.markSurveyUnanswered()
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        // UjetActivity is built from the intent the host started; the intent it starts in turn is
        // read next.
        Robolectric.buildActivity(UjetActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(UjetSurveyActivity::class.java.name, intent.component!!.className)
        activity = Robolectric.buildActivity(UjetSurveyActivity::class.java, intent).setup().get()
    }

    /** Stars as a keyboard user gives them. */
    private fun stars(question: String, count: Int) {
        val title = screen.find(TextView::class.java, question)!!
        // The bar is looked up under the title's parent, so each question reaches its own rating
        // bar.
        val bar = (title.parent as android.view.View).findViewById<RatingBar>(R.id.rating_bar)
        // Presses the right key count times, the keyboard path to giving that many stars.
        repeat(count) { bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) }
    }

    private fun waitForQuestions() = StubServer.waitUntil("the questions") { screen.shows("Was your issue solved?") }

    @Test
    fun answersTheSurveyOnceTheCsatQuestionIsAnswered() {
        val server = StubServer.restart()
        openSurvey()
        waitForQuestions()
        stars("Rate the agent", 4)
        screen.tap("Partly")
        screen.tap("4")
        screen.find(EditText::class.java)!!.setText("Quick and kind.")

        // Submit with the csat question empty is expected to mark that question Required and store
        // nothing for chats/7 on the server.
        screen.tap("Submit") // the csat question is not answered
        assertEquals("Required", screen.find(TextView::class.java, "How satisfied are you with our support?")!!.error.toString())
        assertFalse(server.surveyAnswers().containsKey("chats/7"))

        stars("How satisfied are you with our support?", 5)
        screen.tap("Submit")
        StubServer.waitUntil("the sign-off") { screen.shows("Thanks for telling us how we did.") }
        // Answers are keyed by question number as strings; stars are sent as counts and the choice
        // Partly as partly.
        assertEquals(mapOf("1" to "5", "2" to "4", "3" to "partly", "4" to "4", "5" to "Quick and kind."),
            server.surveyAnswers()["chats/7"]!!["answers"])
        screen.tap("Exit")
        StubServer.waitUntil("the survey to close") { activity.isFinishing }
        assertNull(rates.getRatedCommunication())
    }

    @Test
    fun answersThatCannotBeSentAreSentAgain() {
        var server: ApiServer = StubServer.restart()
        openSurvey()
        waitForQuestions()
        stars("How satisfied are you with our support?", 2)
        // With the server stopped the submit cannot reach it, which the test expects to end on the
        // error screen.
        server.stop() // the network is gone
        screen.tap("Submit")
        StubServer.waitUntil("the error screen") { screen.shows("Your answers could not be sent.") }

        screen.tap("Resend")
        // Resend is expected to be disabled while its request runs; once it is enabled again the
        // failed attempt is over, so the restart cannot race it.
        StubServer.waitUntil("Resend to fail") { activity.findViewById<android.view.View>(R.id.ujet_survey_resend).isEnabled }
        // restart returns a new ApiServer, so server is reassigned to read answers from the
        // running one.
        server = StubServer.restart() // the network is back
        screen.tap("Resend")
        StubServer.waitUntil("the sign-off") { screen.shows("Thanks for telling us how we did.") }
        // Only the csat question got an answer (two stars), so only question 1 is expected.
        assertEquals(mapOf("1" to "2"), server.surveyAnswers()["chats/7"]!!["answers"])
    }

    @Test
    fun aSurveyThatCannotBeLoadedCanBeSkipped() {
        // The regular expression renames the survey key in the data file, so the server has no
        // survey; the brace is escaped for the regular expression.
        StubServer.restart("\"survey\": \\{" to "\"unused_survey\": {") // the server has no survey
        openSurvey()
        // A survey that cannot be loaded is expected to show the same error screen, which offers
        // Skip.
        StubServer.waitUntil("the error screen") { screen.shows("Your answers could not be sent.") }
        screen.tap("Skip")
        StubServer.waitUntil("the survey to close") { activity.isFinishing }
        assertNull(rates.getRatedCommunication())
    }
}
