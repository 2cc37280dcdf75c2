/*
 * Tests the SDK's menu screens from the example host's entry screen through UjetActivity, against
 * a stub server that each test restarts. Some tests pass a pattern and replacement pair to restart
 * to add redirects or turn the FAQ on. walkTo and openEmailForm step through the entry screen, the
 * menus and the channel list. Pictures and picture give the email form content URIs whose JPEG
 * bytes are registered on the shadow resolver, and started gathers the intents launched from the
 * application. forgetMenus clears the menu singletons before and after each test, so menus loaded
 * from one server do not carry over to the next.
 */
package co.lorbemex.android

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.app.survey.UjetSurveyActivity
import co.lorbemex.android.app.channel.ChannelFragment
import co.lorbemex.android.app.channel.ChannelPresenter
import co.lorbemex.android.clean.data.menu.MenuRepositoryImpl
import co.lorbemex.android.clean.data.menu.source.MenuLocalDataSource
import co.lorbemex.android.data.model.Chat
import co.lorbemex.android.internal.Injection
import co.lorbemex.example.ExampleActivity
import co.lorbemex.stubs.ApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** The email form with its attachments, the message screen, the URL redirect, external links, the FAQ page. */
@RunWith(RobolectricTestRunner::class)
class EmailTest {
    private lateinit var activity: AppCompatActivity
    private val screen = ScreenDriver { activity }
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: ApiServer

    /** The device's picture gallery: its content://… pictures are JPEGs (their bytes are registered with the resolver). */
    class Pictures : ContentProvider() {
        /**
         * Only getType carries data: every URI is reported as image/jpeg. Queries return no
         * cursor, and writes change nothing.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/jpeg"
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun picture(name: String): Uri {
        // A 40×30 bitmap filled with one colour and compressed as JPEG at quality 90.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        return Uri.parse("content://co.lorbemex.example.pictures/$name").also {
            // The bytes are registered for this exact URI, so each picture name needs its own
            // call.
            shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(jpeg))
        }
    }

    /** The activities started since the last call (pages opened in other apps, the SDK's own screens). */
    private val started = mutableListOf<Intent>()
    private fun started(): List<Intent> {
        // Moves each next started intent into the list until the queue is empty. The list keeps
        // earlier entries, so each call returns everything gathered so far in this test instance.
        while (true) started += shadowOf(app).nextStartedActivity ?: return started
    }

    /** The menus (and the selected one) this process keeps come from one test's data: the next test loads its own. */
    @Before
    @After
    fun forgetMenus() {
        // Both cached instances are cleared, the repository and its local source.
        MenuRepositoryImpl.instanceRef = null
        MenuLocalDataSource.instanceRef = null
    }

    private fun openEntryScreen() {
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val intent = shadowOf(app).nextStartedActivity
        // The host's ExampleActivity starts UjetActivity; the test builds it from that intent.
        activity = Robolectric.buildActivity(UjetActivity::class.java, intent).setup().get()
        StubServer.waitUntil("the entry screen") { screen.shows("Example Help Desk") }
    }

    /** Entry screen -> the first menu (or [topic]) -> its first child (or [child]). */
    private fun walkTo(topic: String? = null, child: String? = null) {
        openEntryScreen()
        // With a topic, the walk stops after the topic's own Next. Without one, it waits for the
        // child menus, optionally picks a child such as Refunds, and taps Next again.
        screen.tap("Next")
        StubServer.waitUntil("the menus") { screen.shows("Technical Support") }
        topic?.let { screen.pick(it) }
        screen.tap("Next")
        if (topic != null) return
        StubServer.waitUntil("the child menus") { screen.shows("Refunds") }
        child?.let { screen.pick(it) }
        screen.tap("Next")
    }

    private fun openEmailForm() {
        walkTo()
        StubServer.waitUntil("the channel list") { screen.shows("Email") }
        // the channel list routes Email by the company it loads meanwhile (without it, to an email app)
        val channels = activity.supportFragmentManager.fragments.filterIsInstance<ChannelFragment>().single()
        // The presenter is private to ChannelFragment and is read through reflection, so renaming
        // that field breaks this wait.
        val presenter = ChannelFragment::class.java.getDeclaredField("presenter").apply { isAccessible = true }
        StubServer.waitUntil("the channel list's company") { (presenter.get(channels) as ChannelPresenter).company != null }
        screen.tap("Email")
        StubServer.waitUntil("the email form") { screen.byId<EditText>(R.id.message_edit_text) != null }
    }

    /**
     * Focus moves before the text is set, so the field typed before loses focus and runs its
     * checks; the invalid-address test relies on this.
     */
    private fun type(id: Int, text: String) = screen.byId<EditText>(id)!!.run { requestFocus(); setText(text) }

    private fun events(name: String) = server.events().filter { it["name"] == name }

    @Test
    fun sendsAnEmailWithTwoPicturesAndOpensTheSurvey() {
        server = StubServer.restart()
        // Registers Pictures for the authority that picture's URIs use.
        Robolectric.setupContentProvider(Pictures::class.java, "co.lorbemex.example.pictures")
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_GET_CONTENT).setType("*/*"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.gallery"; name = "Gallery" } })
        openEmailForm()
        // a chat of this session asked for a survey
        val rates = Injection.provideLocalRepository(app).rateRepository
        // Chat 7 asks for a survey, which should start once the sent confirmation is dismissed.
        rates.saveChat(rates.uson.fromJson("""{"id": 7, "survey_enabled": true}""", Chat::class.java))

        type(R.id.email_edit_text, "ana@example.com")
        type(R.id.message_edit_text, "My card was charged twice.")
        type(R.id.name_edit_text, "Ana")
        // The click goes to the imageView inside the add-attachment item, not to the item itself.
        screen.byId<android.view.View>(R.id.attachment_add)!!.findViewById<android.view.View>(R.id.imageView).performClick()
        screen.tap("Library")
        val pickIntent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pickIntent.action)
        val picked = Intent().apply {
            // Two pictures come back in one ClipData, as a multiple selection. The counter then
            // reads 2 of a limit of 5.
            clipData = ClipData.newRawUri("pictures", picture("a.jpg")).apply { addItem(ClipData.Item(picture("b.jpg"))) }
        }
        shadowOf(activity).receiveResult(pickIntent, Activity.RESULT_OK, picked)
        StubServer.waitUntil("two attachments") { screen.shows("Attachments (2 / 5)") }

        screen.tap("Send")
        StubServer.waitUntil("the sent confirmation") { screen.shows("Your email has been sent.") }
        val email = server.emails().single()
        // Every form field arrives as a string, including menu_id.
        assertEquals(mapOf("email" to "ana@example.com", "message" to "My card was charged twice.", "name" to "Ana", "menu_id" to "11"),
            email.fields())
        assertEquals(listOf("image/jpeg", "image/jpeg"), email.files().map { it.contentType() })
        // Each file must be named photos_ followed by digits and .jpg, and must hold more than 100
        // bytes.
        assertTrue(email.files().all { it.filename().matches(Regex("photos_\\d+\\.jpg")) && it.bytes().size > 100 })
        StubServer.waitUntil("the email events") { events("email_selected").size == 1 && events("email_sent").size == 1 }

        screen.tap("OK")
        StubServer.waitUntil("the survey") { started().any { it.component?.className == UjetSurveyActivity::class.java.name } }
    }

    @Test
    fun refusesAnInvalidAddressAndReportsASendingError() {
        server = StubServer.restart()
        openEmailForm()
        type(R.id.message_edit_text, "Hello")
        // An address without a top-level domain. Its error appears only once focus moves to the
        // name field, and Send stays disabled meanwhile.
        type(R.id.email_edit_text, "ana@example")
        type(R.id.name_edit_text, "Ana") // the address field loses the focus
        assertTrue(screen.shows("Please enter a valid email address."))
        assertFalse(screen.byId<android.view.View>(R.id.send_button)!!.isEnabled)

        type(R.id.email_edit_text, "ana@example.com")
        type(R.id.name_edit_text, "Ana")
        assertFalse(screen.shows("Please enter a valid email address."))
        // The server stops only after the form is valid, so the Send tap reaches the network step
        // and fails there.
        server.stop() // the network is gone
        screen.tap("Send")
        StubServer.waitUntil("the sending error") { screen.shows("The email could not be sent. Please try again.") }
        screen.tap("OK")
        // After the error is dismissed, Send must become enabled again.
        StubServer.waitUntil("Send to be usable again") { screen.byId<android.view.View>(R.id.send_button)?.isEnabled == true }
    }

    @Test
    fun aMenuRedirectingToAMessageShowsIt() {
        // The pattern captures the text before the refunds menu's null redirect as group 1. The
        // replacement writes that text back through $1 and puts a message redirect in place of
        // null.
        server = StubServer.restart("(\"direct_access_key\": \"refunds\",\\s*\"redirect\": )null" to "$1{\"type\": \"message\", \"data\": \"Refunds are handled at the counter.\"}")
        walkTo(child = "Refunds")
        StubServer.waitUntil("the message screen") { screen.shows("Refunds are handled at the counter.") }
        StubServer.waitUntil("the deflected event") { events("deflected").any { (it["payload"] as Map<*, *>)["deflection_mode"] == "message" } }
    }

    /** Payments redirects to a page. */
    private val urlRedirect = "(\"Pagos\"\\s*},\\s*\"direct_access_key\": null,\\s*\"redirect\": )null" to "$1{\"type\": \"url\", \"data\": \"https://example.com/refunds\"}"

    @Test
    fun aUrlRedirectAndAnExternalLinkOpenTheirPages() {
        server = StubServer.restart(urlRedirect)
        walkTo()
        StubServer.waitUntil("the redirect page") { started().any { it.data?.toString() == "https://example.com/refunds" } }
        StubServer.waitUntil("the deflected event") { events("deflected").any { (it["payload"] as Map<*, *>)["to_url"] == "https://example.com/refunds" } }

        // A second walk in the same test, which stops on Technical Support's own screen, where the
        // Help center link is shown.
        walkTo(topic = "Technical Support")
        StubServer.waitUntil("the link") { screen.shows("Help center") }
        screen.tap("Help center")
        // last() is the most recent intent started, the one from the Help center tap.
        assertEquals("https://example.com/help", started().last().data.toString())
        StubServer.waitUntil("the link event") { events("external_deflection_link_selected").size == 1 }
    }

    @Test
    fun aUrlRedirectThatNoAppOpensSaysSoAndStays() {
        server = StubServer.restart(urlRedirect)
        // With activity checking on, starting an intent that no app resolves fails, which is the
        // path this test takes.
        shadowOf(app).checkActivities(true) // no browser is installed
        walkTo()
        StubServer.waitUntil("the message") { ShadowToast.getTextOfLatestToast() == "This link cannot be opened." }
        // The screen stays open after the failed redirect.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun theFaqPageOpensFromTheEntryScreen() {
        // The FAQ setting is switched from false to true in the server's data, so Next on the
        // entry screen opens the FAQ page.
        server = StubServer.restart("(\"faq_settings\": \\{\\s*\"enabled\": )false" to "$1true")
        openEntryScreen()
        screen.tap("Next")
        StubServer.waitUntil("the FAQ page") { screen.byId<WebView>(R.id.web_view) != null }
        assertEquals("https://example.com/faq", shadowOf(screen.byId<WebView>(R.id.web_view)).lastLoadedUrl)
    }
}
