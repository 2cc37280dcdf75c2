/*
 * Shows a chat header status line with an agent avatar and a divider, all styled from UjetStyle
 * and an optional ChatHeaderStyle. The constructor styles the child views and then calls
 * updateStatus with the header style's text, so the view starts out shown or hidden by the same
 * rules as later updates. updateStatus picks which text to show and then calls applyHeaderStyle,
 * which sets avatar visibility, divider color and divider thickness.
 */
package co.lorbemex.android.app.chat.view

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.R
import co.lorbemex.android.app.chat.MarkdownUtil
import co.lorbemex.android.modulemanager.common.ui.domain.ChatHeaderStyle
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.StyleUtil
import cx.ujet.android.markdown.widgets.MarkdownTextView

@SuppressLint("ViewConstructor")
class ChatStatusView(
    context: FragmentActivity,
    private val ujetStyle: UjetStyle,
    private val chatHeaderStyle: ChatHeaderStyle?,
    private val customTitle: String?,
) : LinearLayout(context) {

    private val header: LinearLayout
    private val statusText: MarkdownTextView
    private val agentAvatar: ImageView
    private val dividerLine: LinearLayout

    init {
        inflate(context, R.layout.ujet_view_chat_status, this)
        isFocusable = false
        header = findViewById(R.id.header)
        statusText = findViewById(R.id.status_text)

        UjetViewStyler.styleChatCustomTitleText(ujetStyle, statusText)
        // Starts the status text empty; updateStatus below then either fills it or hides the whole
        // view.
        setStatusText("")

        agentAvatar = findViewById(R.id.agent_avatar)
        UjetViewStyler.applyAvatarBackgroundColor(ujetStyle, agentAvatar)

        // Without a styled default avatar the image view keeps whatever image the layout gives it.
        if (ujetStyle.defaultAvatar != null) {
            agentAvatar.setImageDrawable(ujetStyle.defaultAvatar)
        }

        dividerLine = findViewById(R.id.divider_line)
        dividerLine.setBackgroundColor(ujetStyle.dividerBackgroundColor)

        updateStatus(chatHeaderStyle?.textContent)
    }

    fun updateStatus(text: String?) {

        // The message tray counts as visible when there is no header style or it sets no flag.
        val visible = chatHeaderStyle?.messageTrayVisible ?: true

        header.isVisible = visible

        // Text choice, highest first: a non-empty custom title, then the header style's
        // textContent, then the passed text. For example, with no custom title, textContent
        // "Welcome" and text "Connected", the view shows "Welcome"; with textContent null it shows
        // "Connected".
        when {
            !customTitle.isNullOrEmpty() -> {
                isVisible = true
                setStatusText(customTitle)
                StyleUtil.updateFontStyle(context, statusText, chatHeaderStyle?.font, ujetStyle)
            }
            // With no custom title, empty or null text hides the entire view even when the header
            // style has textContent, and the early return skips applyHeaderStyle.
            text.isNullOrEmpty() -> {
                isVisible = false
                return
            }
            else -> {
                isVisible = true
                if (chatHeaderStyle?.textContent != null) {
                    setStatusText(chatHeaderStyle?.textContent)
                } else {
                    setStatusText(text)
                }
                StyleUtil.updateFontStyle(context, statusText, chatHeaderStyle?.font, ujetStyle)
            }
        }

        applyHeaderStyle(chatHeaderStyle)
    }

    fun applyHeaderStyle(style: ChatHeaderStyle?) {

        agentAvatar.isVisible = style?.agentIconVisible ?: true

        val context = context
        // A result of 0 means no color resource matched the name, or no name was given, so the
        // divider keeps the color set in the constructor.
        val colorResourceId = StyleUtil.getColorResIdByName(context, style?.divider?.color)
        if (colorResourceId != 0) {
            dividerLine.setBackgroundColor(ContextCompat.getColor(getContext(), colorResourceId))
        }

        // The divider's configured width becomes the line's height, converted from dp with
        // ujetStyle.dpToPx and truncated to whole pixels, while its width fills the parent.
        style?.divider?.width?.let {
            dividerLine.layoutParams = dividerLine.layoutParams.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ujetStyle.dpToPx(it.toFloat()).toInt()
            }
        }
    }

    private fun setStatusText(text: String?) {
        // Styling is reapplied before every text change so each call starts from the remote-chat
        // look; a null text is shown as empty.
        UjetViewStyler.styleRemoteChatText(ujetStyle, statusText)
        UjetViewStyler.styleRemoteChatLinkText(ujetStyle, statusText)
        MarkdownUtil.setMessageText(
            context,
            statusText,
            text ?: "",
            fromSystemMessage = false,
            source = null,
            parseHtml = true,
        )
    }
}
