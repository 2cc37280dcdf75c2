/*
 * Shows an after-hours screen with a title, an optional message or next-availability time, a
 * start-over button and an exit button. Button clicks are forwarded to lambdas the host registers
 * with setStartOverClickListener and setExitClickListener; a click before registration does
 * nothing. setMessage and setNextAvailability each store their value and re-render the message
 * area from both stored fields, so they can be called in any order. The start-over button's
 * visibility is decided from Configuration in the constructor and again whenever
 * setStartedChatDirectly is called.
 */
package co.lorbemex.android.app.chat.view

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.R
import co.lorbemex.android.app.chat.MarkdownUtil
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler
import cx.ujet.android.markdown.widgets.MarkdownTextView
import java.util.Date

@SuppressLint("ViewConstructor", "ClickableViewAccessibility")
internal class CheckInAfterHoursView(context: FragmentActivity, ujetStyle: UjetStyle) :
    LinearLayout(context) {
    private var exitClickListener: (() -> Unit)? = null
    private var startOverClickListener: (() -> Unit)? = null
    private val configuration: Configuration = Configuration.getInstance()
    private val divider: View?
    private val messageView: MarkdownTextView
    private val ujetStyle: UjetStyle
    private val startOverButton: FancyButton
    private var startedChatDirectly = false
    private var nextAvailability: Date? = null
    private var message: String? = null

    init {
        inflate(context, R.layout.ujet_view_check_in_after_hours, this)
        this.ujetStyle = ujetStyle

        setBackgroundColor(ujetStyle.primaryBackgroundColor)
        // Being clickable makes this view consume touches, so taps do not reach views underneath
        // it.
        isClickable = true

        val icon = findViewById<ImageView>(R.id.check_in_after_hours_icon)
        // SRC_IN replaces the icon's colors with the tint while keeping its transparency.
        icon.setColorFilter(ujetStyle.imageTintColor, PorterDuff.Mode.SRC_IN)

        val titleView: TextView = findViewById(R.id.check_in_after_hours_title)
        titleView.let {
            UjetViewStyler.overrideTypeface(ujetStyle, it)
            UjetViewStyler.stylePrimaryText(ujetStyle, it)
        }

        divider = findViewById(R.id.check_in_after_hours_divider)

        messageView = findViewById(R.id.check_in_after_hours_message)
        messageView.let {
            UjetViewStyler.overrideTypeface(ujetStyle, it)
            UjetViewStyler.styleSecondaryText(ujetStyle, it)
        }

        startOverButton = findViewById(R.id.check_in_after_hours_start_over_button)
        startOverButton.let {
            it.setTextAllCaps(false)
            it.setCustomTypeFace(ujetStyle.typeFace)
            UjetViewStyler.stylePrimaryButton(ujetStyle, it)
            it.setOnClickListener { view: View? -> onStartOverClick(view) }
        }

        val exitButton = findViewById<FancyButton>(R.id.check_in_after_hours_exit_button).also {
            it.setTextAllCaps(false)
            it.setCustomTypeFace(ujetStyle.typeFace)
            UjetViewStyler.styleInvertedButton(ujetStyle, it)
            it.setOnClickListener { view: View? -> onExitClick(view) }
        }

        // Hide the start over button when the configuration hides it or the chat was started directly
        if (configuration.hideStartOver || startedChatDirectly) {
            startOverButton.visibility = GONE
        } else {
            startOverButton.visibility = VISIBLE
        }
    }

    private fun onStartOverClick(view: View?) {
        startOverClickListener?.invoke()
    }

    /**
     * Repeats the constructor's visibility rule, since this flag can only arrive after
     * construction; start over shows only when neither the configuration nor the flag hides it.
     */
    internal fun setStartedChatDirectly(startedChatDirectly: Boolean) {
        this.startedChatDirectly = startedChatDirectly
        if (configuration.hideStartOver || startedChatDirectly) {
            startOverButton.visibility = GONE
        } else {
            startOverButton.visibility = VISIBLE
        }
    }

    private fun updateMessageView() {
        val nextAvailability = this.nextAvailability
        val message = this.message
        // The message area and divider are hidden when the configuration hides next availability,
        // or when there is neither a date nor a non-empty message; an empty message string counts
        // as absent.
        if (configuration.hideNextAvailability || (nextAvailability == null && message.isNullOrEmpty())) {
            messageView.visibility = GONE
            divider!!.visibility = GONE
            return
        }

        // A date takes precedence over a message when both are set.
        if (nextAvailability != null) {
            // Undoes the link setup the message branch leaves behind and clears any width limits,
            // so the plain date text is not clickable.
            messageView.minWidth = 0
            messageView.maxWidth = Int.MAX_VALUE
            messageView.movementMethod = null
            messageView.isClickable = false

            // Formats the instant with both date and time and an abbreviated month name, following
            // the context's locale and time settings.
            val s = DateUtils.formatDateTime(
                context,
                nextAvailability.time,
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH
            )
            messageView.text = s
            messageView.visibility = VISIBLE
            divider!!.visibility = VISIBLE
        } else {
            // Messages go through Markdown with HTML parsing off and are tagged as a system
            // message from the "after_hours" source.
            UjetViewStyler.styleRemoteChatLinkText(ujetStyle, messageView)
            MarkdownUtil.setMessageText(
                context,
                messageView,
                message ?: "",
                fromSystemMessage = true,
                source = "after_hours",
                parseHtml = false,
            )

            // LinkMovementMethod makes links in the rendered message respond to taps.
            messageView.movementMethod = LinkMovementMethod.getInstance()
            messageView.isClickable = true
            messageView.visibility = VISIBLE
            divider?.visibility = VISIBLE
        }
    }

    private fun onExitClick(view: View?) {
        exitClickListener?.invoke()
    }

    internal fun setExitClickListener(listener: (() -> Unit)) {
        this.exitClickListener = listener
    }

    /**
     * Passing null or an empty string leaves only the stored date, if any, to decide what shows.
     */
    fun setMessage(message: String?) {
        this.message = message
        updateMessageView()
    }

    fun setNextAvailability(nextAvailability: Date?) {
        this.nextAvailability = nextAvailability
        updateMessageView()
    }

    internal fun setStartOverClickListener(listener: (() -> Unit)) {
        this.startOverClickListener = listener
    }
}
