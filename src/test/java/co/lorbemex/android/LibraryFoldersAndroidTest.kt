/*
 * Runs library code that needs Android classes under Robolectric: markdown and HTML list
 * rendering, the bullet span's drawing and margins, SDK codename checks, JSON parsing, a launch
 * counter on shared preferences, graphics helper casts and builders, a WebView bridge annotation
 * and the Twilio coroutine helpers. The labels helper sorts a text's bullet spans by start and
 * passes each to draw. draw renders the span's leading margin onto a canvas that records its
 * drawText calls. MarkdownRenderer.measuredLineWidth is shared static state that a draw reads and
 * writes, so the span test sets it to 0 when done.
 */
package co.lorbemex.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Insets
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Looper
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.view.WindowInsets
import android.webkit.JavascriptInterface
import androidx.core.graphics.ExternalSyntheticApiModelOutline0
import bullets.BulletLeadingMarginSpan
import com.twilio.util.LogWriter
import com.twilio.util.LogWriterImpl
import com.twilio.util.currentThreadDispatcher
import com.twilio.util.logWriter
import com.twilio.util.newSingleThreadCoroutineContext
import com.twilio.util.shutdown
import ixbenia.SharedPrefsLaunchCounter
import ixbenia.parseJsonToMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import markdown.MarkdownRenderer
import milaza.ListTagHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.SdkCompat
import java.util.concurrent.ExecutorService

/** The library folders that need Android: each through its own public calls, on input of its own. */
@RunWith(RobolectricTestRunner::class)
class LibraryFoldersAndroidTest {
    /**
     * Keeps one recorded drawText call: the string and its x. The tests check only labels and
     * horizontal placement.
     */
    private class Drawn(val label: String, val x: Float)

    /** Draws [span] as the line of [text] from [start] on a 400-pixel canvas and returns what it drew. */
    private fun draw(span: BulletLeadingMarginSpan, text: Spanned, start: Int): List<Drawn> {
        val drawn = mutableListOf<Drawn>()
        /**
         * The Canvas subclass records each drawText call, so tests read back which label was drawn
         * and where, without looking at pixels.
         */
        val canvas = object : Canvas(Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                drawn += Drawn(text, x)
            }
        }
        /**
         * The layout is as wide as the 400-pixel canvas, and the centred case depends on that
         * width.
         */
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, TextPaint(), 400).build()
        /**
         * The margin is drawn at x 0 with direction 1, top 0, baseline 20 and bottom 30, as a
         * first line. Passing a start other than the span's own start lets a test ask about a
         * later line.
         */
        span.drawLeadingMargin(canvas, Paint(), 0, 1, 0, 20, 30, text, start, text.getSpanEnd(span), true, layout)
        return drawn
    }

    /** The labels that the list items of [text] draw, in order. */
    private fun labels(text: Spanned): List<String> =
        text.getSpans(0, text.length, BulletLeadingMarginSpan::class.java).sortedBy { text.getSpanStart(it) }
            .flatMap { draw(it, text, text.getSpanStart(it)) }.map { it.label }

    @Test
    fun markdownRendersEmphasisNestedBulletsAndLinks() {
        // The input mixes bold, italic and double-dash underline, a list with a four-space nested
        // item, and a URL with underscores. true asks for link spans, and the false call below
        // gets none.
        val text = MarkdownRenderer.render("**Hi** *there* --now--\n- one\n    - inner\n- two\nsee https://x.io/a_b", true)
        // Markup characters and list markers leave the text, the nested item gains a leading tab,
        // and the URL's underscores stay as text.
        assertEquals("Hi there now\none\n\tinner\ntwo\nsee https://x.io/a_b", text.toString())
        // Characters 0 to 8 are "Hi there": bold on Hi, then italic on there.
        assertEquals(listOf(Typeface.BOLD, Typeface.ITALIC), text.getSpans(0, 8, StyleSpan::class.java).map { it.style })
        assertEquals("now", text.getSpans(0, text.length, UnderlineSpan::class.java).single().let {
            text.substring(text.getSpanStart(it), text.getSpanEnd(it))
        })
        // Depth picks the symbol: a filled bullet at the top level, a hollow one when nested.
        assertEquals(listOf("\u2022", "\u25E6", "\u2022"), labels(text))
        assertEquals("https://x.io/a_b", text.getSpans(0, text.length, URLSpan::class.java).single().url)
        assertTrue(MarkdownRenderer.render("see https://x.io", false).getSpans(0, 8, URLSpan::class.java).isEmpty())
        // With false, "1." inside a sentence and "2." at a line start stay plain text. The markers
        // of both the markdown bold and the HTML b tag are removed.
        val plain = MarkdownRenderer.formatText("Room 1. is **free** <b>now</b>\n2. later", false)
        assertEquals("Room 1. is free now\n2. later", plain.toString())
    }

    @Test
    fun listHandlerNumbersEachListAndEachDepthFromOne() {
        // Html.fromHtml passes tags it does not know, such as ordered and listitem, to the
        // ListTagHandler.
        fun render(html: String) = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, null, ListTagHandler(false)) as Spanned
        // The tab that opens item b nests it, so b counts from 1 while c goes on in the outer list
        // as 2.
        val nested = render("<ordered><listitem>a</listitem><listitem>\tb</listitem><listitem>c</listitem></ordered>")
        assertEquals(listOf("1.", "1.", "2."), labels(nested))
        // Lists parted only by br share one count, so b is 2. Text between lists restarts the
        // count at 1 for c, and the unordered d draws a bullet.
        val split = render("<ordered><listitem>a</listitem></ordered><br/><ordered><listitem>b</listitem></ordered>" +
            "<br/>then<br/><ordered><listitem>c</listitem></ordered><unordered><listitem>d</listitem></unordered>")
        assertEquals("a\n\nb\n\nthen\nc\nd\n", split.toString())
        assertEquals(listOf("1.", "2.", "1.", "\u2022"), labels(split))
    }

    @Test
    fun bulletSpanIndentsByLevelAndLabelAndCentresOnItsFirstLine() {
        // Every expected position is a multiple of the bullet's measured width, so the test holds
        // whatever width this Paint reports.
        val bullet = Paint().measureText("\u2022")
        // The level-1 indent is four bullet widths, truncated to whole pixels.
        val indent = (bullet * 4).toInt()
        val text = SpannableString("twelve wraps\n")
        val numbered = BulletLeadingMarginSpan(1, "12.", false)
        text.setSpan(numbered, 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // A span that has not been drawn yet reports a margin of 0.
        assertEquals(0, numbered.getLeadingMargin(true))
        // A leftover width of 9 must not move the numbered label, and drawing it resets the shared
        // width to 0.
        MarkdownRenderer.measuredLineWidth = 9f
        // The label "12." is drawn one bullet width past the indent.
        assertEquals(indent + bullet, draw(numbered, text, 0).single().x)
        // After drawing, the margin is the indent plus five bullet widths, truncated.
        assertEquals((indent + bullet * 5).toInt(), numbered.getLeadingMargin(true))
        assertEquals(0f, MarkdownRenderer.measuredLineWidth)
        // At offset 7, inside the span but not at its start, nothing is drawn, because only the
        // first line gets the label.
        assertTrue(draw(numbered, text, 7).isEmpty())
        // Later lines keep the same margin as the first.
        assertEquals((indent + bullet * 5).toInt(), numbered.getLeadingMargin(false))

        val centred = BulletLeadingMarginSpan(0, "\u2022", true)
        text.removeSpan(numbered)
        text.setSpan(centred, 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The expected width counts the 13 characters of the text plus the label at the bullet's
        // width each, 14 bullet widths in all.
        val lineWidth = bullet * (1 + text.length)
        // The label starts where a line of that width begins when centred in 400 pixels.
        val offset = (400 - lineWidth) / 2
        assertEquals(offset, draw(centred, text, 0).single().x)
        assertEquals(lineWidth, MarkdownRenderer.measuredLineWidth)
        // The margin is the centring offset plus two bullet widths, truncated.
        assertEquals((bullet * 2 + offset).toInt(), centred.getLeadingMargin(true))
        // Resets the shared width so that later tests start from 0.
        MarkdownRenderer.measuredLineWidth = 0f
    }

    @Test
    fun sdkCompatComparesCodenamesAndKnowsTheRunningSdk() {
        assertTrue(SdkCompat.isAtLeastVanillaIceCream())
        // In these cases, Tiramisu against UpsideDownCake gives true, VanillaIceCream against it
        // gives false, and REL as the second name gives false.
        assertTrue(SdkCompat.isCodenameAtLeast("Tiramisu", "UpsideDownCake"))
        assertFalse(SdkCompat.isCodenameAtLeast("VanillaIceCream", "UpsideDownCake"))
        assertFalse(SdkCompat.isCodenameAtLeast("Tiramisu", "REL"))
        assertTrue(SdkCompat.adServicesExtensionVersion >= 0)
    }

    @Test
    fun ixbeniaParsesJsonAndCountsLaunches() {
        // Numbers come back as strings. Input that is not JSON gives an empty map instead of an
        // error.
        assertEquals(mapOf("a" to "1", "b" to "x"), """{"a":1,"b":"x"}""".parseJsonToMap())
        assertEquals(emptyMap<String, String>(), "not json".parseJsonToMap())
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("launches", Context.MODE_PRIVATE)
        val counter = SharedPrefsLaunchCounter(prefs)
        // With nothing counted the counter reads 1, and it still reads 1 after the first
        // increment. Only the second increment reaches 2.
        assertEquals(1, counter.getLaunchCount())
        counter.incrementLaunchCount()
        assertEquals(1, counter.getLaunchCount())
        counter.incrementLaunchCount()
        assertEquals(2, counter.getLaunchCount())
        // With Int.MAX_VALUE stored under launch_count, one more increment reads back 0.
        prefs.edit().putInt("launch_count", Int.MAX_VALUE).commit()
        counter.incrementLaunchCount()
        assertEquals(0, counter.getLaunchCount())
    }

    @Test
    fun graphicsOutlinesCastAndBuild() {
        val listener = ImageDecoder.OnHeaderDecodedListener { _, _, _ -> }
        // The same listener object comes back, so only its static type changes.
        assertSame(listener, ExternalSyntheticApiModelOutline0.asHeaderDecodedListener(listener))
        assertNull(ExternalSyntheticApiModelOutline0.asOutcomeReceiver(null))
        // A value that is not a receiver fails with ClassCastException, as a plain cast would.
        assertThrows(ClassCastException::class.java) { ExternalSyntheticApiModelOutline0.asOutcomeReceiver("text") }
        val paint = TextPaint().apply { textSize = 30f }
        // The params builder keeps the paint it was given, as the text size of 30 shows.
        assertEquals(30f, ExternalSyntheticApiModelOutline0.createParamsBuilder(paint).build().textPaint.textSize)
        val bars = Insets.of(0, 24, 0, 48)
        val insets = ExternalSyntheticApiModelOutline0.createWindowInsetsBuilder()
            .setInsets(WindowInsets.Type.systemBars(), bars).build()
        // Insets set for system bars read back unchanged, and a builder given nothing yields
        // Insets.NONE.
        assertEquals(bars, insets.getInsets(WindowInsets.Type.systemBars()))
        assertEquals(Insets.NONE, ExternalSyntheticApiModelOutline0.createWindowInsetsBuilder().build()
            .getInsets(WindowInsets.Type.systemBars()))
    }

    @Test
    fun webviewOverlayListenerIsExposedToThePage() {
        // The class is loaded by name through reflection. A WebView lets page scripts call only
        // methods that carry JavascriptInterface.
        val listener = Class.forName("com.dordenia.capacitor.webviewoverlay.JavascriptEventListener")
        val method = listener.getMethod("sendFrontierEvent", String::class.java, String::class.java)
        assertTrue(method.isAnnotationPresent(JavascriptInterface::class.java))
    }

    @Test
    fun twilioDispatchersRunWorkAndShutdownLogsWhatItCannotClose() {
        val lines = mutableListOf<String>()
        // logWriter is a shared global, so the finally block puts LogWriterImpl back for later
        // tests.
        logWriter = object : LogWriter {
            override fun d(tag: String, msg: String, t: Throwable?) { lines += "$tag: $msg" }
            override fun w(tag: String, msg: String, t: Throwable?) { lines += "$tag: $msg" }
        }
        try {
            val dispatcher = newSingleThreadCoroutineContext("twilio-worker")
            val worker = runBlocking { withContext(dispatcher) { Thread.currentThread() } }
            assertEquals("twilio-worker", worker.name)
            assertTrue(worker.isDaemon)
            dispatcher.shutdown()
            assertTrue(((dispatcher as ExecutorCoroutineDispatcher).executor as ExecutorService).isShutdown)
            // Unconfined has nothing to close, so shutdown only logs the one line checked below.
            Dispatchers.Unconfined.shutdown()
            assertEquals(listOf("CoroutineContext: coroutine context [Dispatchers.Unconfined] is not closeable"), lines)
        } finally {
            logWriter = LogWriterImpl
        }

        val ran = mutableListOf<String>()
        // On the main thread the block is posted to the Looper, so it runs only once the looper is
        // idled.
        CoroutineScope(currentThreadDispatcher()).launch { ran += Thread.currentThread().name }
        assertTrue(ran.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Thread.currentThread().name), ran)
        var offLooper: Any? = null
        // On a thread with no Looper, currentThreadDispatcher falls back to
        // Dispatchers.Unconfined.
        Thread { offLooper = currentThreadDispatcher() }.apply { start() }.join()
        assertSame(Dispatchers.Unconfined, offLooper)
    }
}
