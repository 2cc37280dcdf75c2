package co.lorbemex.android

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import bullets.BulletLeadingMarginSpan
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.app.chat.MarkdownUtil
import co.lorbemex.android.app.chat.UjetChatActivity
import co.lorbemex.android.service.UjetChatService
import co.lorbemex.example.ExampleActivity
import co.lorbemex.stubs.ApiServer
import cx.ujet.android.markdown.widgets.MarkdownTextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.net.HttpURLConnection
import java.net.URL

/**
 * In a chat: an agent's markdown message shows formatted, its link opens and reaches the host; MarkdownUtil's rules.
 * The footer the chat list shows for a dismissed chat.
 */
@RunWith(RobolectricTestRunner::class)
class ChatMarkdownTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: ApiServer
    private lateinit var service: ServiceController<UjetChatService>
    private lateinit var activity: android.app.Activity
    private val screen = ScreenDriver { activity }
    private val links = mutableListOf<Any?>()

    @After
    fun stopService() {
        if (::service.isInitialized) service.destroy()
        Ujet.setUjetEventNotificationListener(object : UjetEventListener {
            override fun onEvent(eventType: UjetEventType, eventData: HashMap<*, *>) = Unit
        })
    }


    private fun agent(path: String, body: String = "{}") = ExampleChat.agent(server, "chats/1/$path", body.toByteArray())

    /** From the example host app to the channel list, then Chat, as ChatTest does; an agent takes the chat. */
    private fun openChat() {
        server = StubServer.restart()
        Ujet.setUjetEventNotificationListener(object : UjetEventListener {
            override fun onEvent(eventType: UjetEventType, eventData: HashMap<*, *>) {
                if (eventType == UjetEventType.MessageLinkClicked) links.add(eventData["link"])
            }
        })
        ExampleChat.openAssigned(server).let { service = it.service; activity = it.activity }
    }

    /** [text] as a chat message view shows it. */
    private fun shown(text: String): Spanned =
        SpannableString.valueOf(MarkdownTextView(app).also { MarkdownUtil.setMessageText(app, it, text) }.text)

    private fun Spanned.covered(span: Any) = subSequence(getSpanStart(span), getSpanEnd(span)).toString()

    private fun <T> Spanned.spans(type: Class<T>): List<T> = getSpans(0, length, type).sortedBy { getSpanStart(it) }

    @Test
    fun anAgentsMarkdownMessageShowsFormattedAndItsLinkReachesTheHost() {
        openChat()
        val content = "**Your refund** is on its way:\\n- check your bank\\n- keep the receipt\\nSee [the guide](https://help.example.com/refund_steps_now)"
        agent("messages", """{"type": "markdown", "content": "$content"}""")
        val shownText = "Your refund is on its way:\ncheck your bank\nkeep the receipt\nSee the guide"
        StubServer.waitUntil("the agent's formatted message") { screen.shows(shownText) }
        val message = screen.find(MarkdownTextView::class.java, shownText)!!
        val text = message.text as Spanned

        assertEquals("Your refund", text.covered(text.spans(StyleSpan::class.java).single { it.style == Typeface.BOLD }))
        assertEquals(2, text.spans(BulletLeadingMarginSpan::class.java).size)
        val link = text.spans(ClickableSpan::class.java).single()
        assertEquals("the guide", text.covered(link))
        link.onClick(message)
        assertEquals(listOf("https://help.example.com/refund_steps_now"), links)
    }

    @Test
    fun aDismissedChatOffersToResumeAndResumingQueuesItAgain() {
        openChat()
        agent("messages", """{"type": "noti", "event": "chatDismissed"}""")
        val notice = "This chat was dismissed. You can resume it or start a new one."
        StubServer.waitUntil("the dismissed chat's footer") { screen.shows(notice) && screen.shows("Start new conversation") }
        screen.tap("Resume chat")
        StubServer.waitUntil("the chat queued again") { server.chats()[0]["status"] == "queued" }
        assertTrue(!screen.shows(notice))
    }

    @Test
    fun messageTextGoesToMarkdownWhenMarkdownChangesIt() {
        // markdown marks and numbered lists, which were shown raw
        val numbered = shown("Steps: *soon*\n1. sign in\n2. pay")
        assertEquals("Steps: soon\nsign in\npay", numbered.toString())
        assertEquals(listOf("sign in\n", "pay"), numbered.spans(BulletLeadingMarginSpan::class.java).map { numbered.covered(it) })
        // an HTML list is drawn once: one bullet for each item
        val html = shown("<ul><li>Item 1</li><li>Item 2</li></ul>")
        assertEquals("Item 1\nItem 2", html.toString())
        assertEquals(listOf("Item 1\n", "Item 2"), html.spans(BulletLeadingMarginSpan::class.java).map { html.covered(it) })
        // plain text stays as it is; a bare address is linked as before
        assertTrue(shown("Thanks, that helps").spans(Any::class.java).none { it is StyleSpan || it is ClickableSpan })
        val bare = shown("Open https://x.io/a_b_c now")
        assertEquals("https://x.io/a_b_c", bare.covered(bare.spans(ClickableSpan::class.java).single()))
    }

    @Test
    fun linksKeepTheirAddressesAndTextWithNumbersShowsNoTags() {
        // an address with underscores stays whole in a markdown link and in an HTML link
        val markdownLink = shown("**Read** [the doc](https://x.io/p_q_r)")
        assertEquals("Read the doc", markdownLink.toString())
        val htmlLink = shown("See <a href=\"https://x.io/p_q_r\">the doc</a> _now_")
        assertEquals("See the doc now", htmlLink.toString())
        for (text in listOf(markdownLink, htmlLink)) {
            val link = text.spans(ClickableSpan::class.java).single()
            assertEquals("the doc", text.covered(link))
            link.onClick(View(app))
            assertEquals("https://x.io/p_q_r", shadowOf(app).nextStartedActivity.dataString)
        }
        // a number in a line is no list; its HTML is drawn and its link kept
        val numbers = shown("Order 12 is **ready** <b>now</b>, see [status](https://x.io/o_12)")
        assertEquals("Order 12 is ready now, see status", numbers.toString())
        assertEquals(2, numbers.spans(StyleSpan::class.java).size)
        assertEquals("status", numbers.covered(numbers.spans(ClickableSpan::class.java).single()))
        // an unsafe tag shows as text, and the words around it stay
        val unsafe = "Claim your gift <a href=\"javascript:alert(1)\">here</a> today"
        assertEquals(unsafe, shown(unsafe).toString())
    }
}
