/*
 * Shows the after-hours notice in chat: a markdown message and a restart button, both styled from
 * the system message styles in Configuration's stylesOptions. The host sets the text through
 * setMessage and the restart action through setRestartChatButtonClickListener. Until a listener is
 * set, restart clicks do nothing.
 */
package co.lorbemex.android.app.chat.view

import android.annotation.SuppressLint
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.R
import co.lorbemex.android.app.chat.MarkdownUtil
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.StyleUtil
import cx.ujet.android.markdown.widgets.MarkdownTextView

@SuppressLint("ViewConstructor")
internal class ChatAfterHoursView constructor(context: FragmentActivity, ujetStyle: UjetStyle) :
    LinearLayout(context) {
    private val ujetStyle: UjetStyle
    private val messageView: MarkdownTextView
    private var restartChatListener: (() -> Unit)? = null

    init {
        View.inflate(context, R.layout.ujet_view_chat_after_hours, this)
        this.ujetStyle = ujetStyle
        isFocusable = false

        // When stylesOptions or its chat or system message styles are null, every style argument
        // below is null.
        val stylesOptions = Configuration.getInstance().stylesOptions
        val systemMessages = stylesOptions?.chatStyles?.systemMessages
        messageView = findViewById(R.id.after_hours_message)
        UjetViewStyler.styleSecondaryText(ujetStyle, messageView)
        UjetViewStyler.overrideTypeface(ujetStyle, messageView)
        StyleUtil.updateFontStyle(
            context,
            messageView,
            systemMessages?.font,
            ujetStyle
        )
        StyleUtil.updateBackgroundStyle(
            messageView, systemMessages?.backgroundColor,
            systemMessages?.cornerRadius,
            systemMessages?.border
        )
        // Extra inset for the border and corner radius is added on top of each side's existing
        // padding, so 8 plus 4 gives 12. A null result adds 0.
        val padding: Int = StyleUtil.getTextPaddingWithInBorder(context, systemMessages?.cornerRadius, systemMessages?.border) ?: 0
        messageView.setPaddingRelative(
            messageView.paddingStart + padding,
            messageView.paddingTop + padding,
            messageView.paddingEnd + padding,
            messageView.paddingBottom + padding
        )

        val restartButton = findViewById<FancyButton>(R.id.restart_button)
        restartButton.setCustomTypeFace(ujetStyle.typeFace)
        // Unlike the message view, the button's font update gets no UjetStyle argument.
        StyleUtil.updateFontStyle(context, restartButton, systemMessages?.buttonStyle?.font)
        StyleUtil.updateBackgroundStyle(
            restartButton, systemMessages?.buttonStyle?.backgroundColor,
            systemMessages?.buttonStyle?.cornerRadius,
            systemMessages?.buttonStyle?.border
        )
        restartButton.setOnClickListener { restartChatListener?.invoke() }
    }

    /**
     * Applies remote chat text and link styling on each call, after the secondary-text styling
     * from init. The markdown is rendered with HTML parsing off, and a null message leaves the
     * current text in place.
     */
    internal fun setMessage(message: String?) {
        val messageTextView: MarkdownTextView = messageView
        if (messageTextView != null) {
            UjetViewStyler.styleRemoteChatText(ujetStyle, messageTextView)
            UjetViewStyler.styleRemoteChatLinkText(ujetStyle, messageTextView)
            if (message != null)
                MarkdownUtil.setMessageText(
                    context, messageTextView, message, fromSystemMessage = false,
                    source = "after_hours", parseHtml = false
                )
        }
    }

    internal fun setRestartChatButtonClickListener(listener: () -> Unit) {
        this.restartChatListener = listener
    }
}
