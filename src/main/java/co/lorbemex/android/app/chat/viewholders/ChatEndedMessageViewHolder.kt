/*
 * Renders the end-of-chat row: a styled status text plus download transcript, exit and restart
 * buttons whose visibility follows the message flags and global configuration. bind looks up the
 * views, applies system-message styles from Configuration, wires each button click to the
 * adapter's itemClickListener, and stores the download button, progress bar and error icon in
 * fields. updateDownloadInlineButtonUI later toggles those stored views, so it only has an effect
 * after bind has run; before that the fields are null and every update is skipped by safe calls. A
 * download click disables the button and shows progress at once, before the listener is told.
 */
package co.lorbemex.android.app.chat.viewholders

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.R
import co.lorbemex.android.app.chat.ChatAdapterInteractor
import co.lorbemex.android.app.chat.DownloadChatTranscriptVisibilityOption
import co.lorbemex.android.common.util.ChatUtil
import co.lorbemex.android.commons.domain.chat.message.ChatEndedMessage
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.ui.extensions.setVisibility
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.StyleUtil
import co.lorbemex.android.ui.widgets.UjetProgressBar
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ChatEndedMessageViewHolder(
    adapter: ChatAdapterInteractor,
    parent: ViewGroup,
    context: FragmentActivity,
    ujetStyle: UjetStyle
) : ChatMessageViewHolder(
    adapter,
    context,
    ujetStyle,
    BaseChatMessageViewHolder.inflate(context as Context, parent, R.layout.ujet_view_chat_ended)
) {
    /**
     * Filled by bind and read by updateDownloadInlineButtonUI; stays null until bind runs or when
     * the layout has no such view.
     */
    @JvmField
    var downloadTranscriptButton: MaterialButton? = null

    @JvmField
    var progressBar: UjetProgressBar? = null

    @JvmField
    var errorIcon: ImageView? = null

    fun bind(message: ChatEndedMessage) {
        val messageTextView = itemView.findViewById<TextView>(R.id.message_text_view)
        UjetViewStyler.styleSecondaryText(style, messageTextView)
        UjetViewStyler.overrideTypeface(style, messageTextView)
        // The first-line branch depends on the system message button style, not the system message text
        // style.
        messageTextView.text = if (StyleUtil.isBackgroundStyleAvailable(
                context,
                configuration.stylesOptions?.chatStyles?.systemMessages?.buttonStyle?.backgroundColor,
                configuration.stylesOptions?.chatStyles?.systemMessages?.buttonStyle?.cornerRadius,
                configuration.stylesOptions?.chatStyles?.systemMessages?.buttonStyle?.border
            )
        ) {
            // With a button background style set, only the text before the first newline is shown,
            // e.g. "Chat ended\nThanks" shows "Chat ended"; text with no newline is shown whole.
            message.message.substringBefore("\n")
        } else {
            message.message
        }
        StyleUtil.updateFontStyle(
            context,
            messageTextView,
            configuration.stylesOptions?.chatStyles?.systemMessages?.font,
            style
        )
        StyleUtil.updateBackgroundStyle(
            messageTextView,
            configuration.stylesOptions?.chatStyles?.systemMessages?.backgroundColor,
            configuration.stylesOptions?.chatStyles?.systemMessages?.cornerRadius,
            configuration.stylesOptions?.chatStyles?.systemMessages?.border
        )

        // Extra inset that keeps text inside the configured border; a null result counts as 0, and
        // the value is added on top of the view's current padding on every side.
        val textPadding = StyleUtil.getTextPaddingWithInBorder(
            context,
            configuration.stylesOptions?.chatStyles?.systemMessages?.cornerRadius,
            configuration.stylesOptions?.chatStyles?.systemMessages?.border
        ) ?: 0
        messageTextView.setPaddingRelative(
            messageTextView.paddingStart + textPadding,
            messageTextView.paddingTop + textPadding,
            messageTextView.paddingEnd + textPadding,
            messageTextView.paddingBottom + textPadding
        )

        downloadTranscriptButton = (
                itemView.findViewById<MaterialButton?>(R.id.download_transcript_button)?.apply {
                    // Shown only when the message allows a download, the end-chat buttons are not
                    // hidden and the transcript option is not hidden from the post-chat screen;
                    // otherwise GONE, so it takes no space.
                    setVisibility(
                        message.isDownloadTranscriptButtonVisible && !message.hideEndChatButtonView &&
                                !ChatUtil.isTranscriptOptionHidden(DownloadChatTranscriptVisibilityOption.HIDE_FROM_POST_CHAT_SCREEN),
                        View.VISIBLE,
                        View.GONE
                    )
                    UjetViewStyler.styleDownloadTranscriptButton(style, this)
                    setOnClickListener {
                        onDownloadTranscriptClick(this@ChatEndedMessageViewHolder, it)
                    }
                    StyleUtil.updateFontStyle(
                        context,
                        this,
                        configuration.stylesOptions?.chatStyles?.systemMessages?.buttonStyle?.font,
                        style)
                    StyleUtil.updateBackgroundStyle(
                        this,
                        configuration.stylesOptions?.chatStyles?.systemMessages?.buttonStyle?.backgroundColor,
                        configuration.stylesOptions?.chatStyles?.systemMessages?.buttonStyle?.cornerRadius,
                        configuration.stylesOptions?.chatStyles?.systemMessages?.buttonStyle?.border)

                    // Gives the button an accessibility role labelled with the transcript download
                    // string.
                    AccessibilityUtil.addButtonRoleToToggleButton(
                        this,
                        context.getString(R.string.ujet_chat_transcript_download)
                    )
                }
                )

        itemView.findViewById<MaterialButton?>(R.id.exit_button)?.apply {
            // When hidden, the exit button gets no styling or click listener; the accessibility
            // role below is still added in both branches.
            if (message.hideEndChatButtonView) {
                setVisibility(View.GONE)
            } else {
                setVisibility(View.VISIBLE)
                UjetViewStyler.stylePrimaryButton(style, this)
                setOnClickListener {
                    onExitClick(this@ChatEndedMessageViewHolder, it)
                }
                StyleUtil.updateFontStyle(
                    context,
                    this,
                    configuration.stylesOptions?.chatStyles?.systemMessages?.buttonStyle?.font,
                    style)
                StyleUtil.updateBackgroundStyle(
                    this,
                    configuration.stylesOptions?.chatStyles?.systemMessages?.buttonStyle?.backgroundColor,
                    configuration.stylesOptions?.chatStyles?.systemMessages?.buttonStyle?.cornerRadius,
                    configuration.stylesOptions?.chatStyles?.systemMessages?.buttonStyle?.border)
            }

            AccessibilityUtil.addButtonRoleToToggleButton(
                this,
                context.getString(R.string.ujet_chat_exit)
            )
        }

        itemView.findViewById<MaterialButton?>(R.id.restart_button)?.apply {
            // Unlike the exit button, restart is also hidden by the global
            // hideStartNewConversation setting, so either flag removes it.
            if (message.hideEndChatButtonView || Configuration.getInstance().hideStartNewConversation) {
                setVisibility(View.GONE)
            } else {
                setVisibility(View.VISIBLE)
                UjetViewStyler.stylePrimaryButton(style, this)
                setOnClickListener {
                    onRestartClick(this@ChatEndedMessageViewHolder, it)
                }
                StyleUtil.updateFontStyle(
                    context,
                    this,
                    configuration.stylesOptions?.chatStyles?.systemMessages?.buttonStyle?.font,
                    style)
                StyleUtil.updateBackgroundStyle(
                    this,
                    configuration.stylesOptions?.chatStyles?.systemMessages?.buttonStyle?.backgroundColor,
                    configuration.stylesOptions?.chatStyles?.systemMessages?.buttonStyle?.cornerRadius,
                    configuration.stylesOptions?.chatStyles?.systemMessages?.buttonStyle?.border)
            }

            AccessibilityUtil.addButtonRoleToToggleButton(
                this,
                context.getString(R.string.ujet_chat_start_new_conversation)
            )
        }

        // Kept as fields so download progress and error states can be shown after bind returns.
        progressBar = itemView.findViewById(R.id.download_transcript_progress_bar)
        errorIcon = itemView.findViewById(R.id.download_transcript_error_icon)

        AccessibilityUtil.updateAccessibilityAction(itemView, true, null)

        val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // Passes the row position and the text actually shown, which may be only the first line
        // chosen above.
        AccessibilityUtil.invokeAnnouncementOnce(
            accessibilityManager,
            adapterPosition,
            messageTextView.text.toString()
        )
    }

    /**
     * The button is enabled only when there is neither progress nor an error; e.g. (true, false)
     * disables it and shows the progress bar, (false, false) enables it and hides the bar, and
     * (false, true) disables it, shows the error icon, then after 2000 ms hides the icon and
     * re-enables the button.
     */
    fun updateDownloadInlineButtonUI(inProgress: Boolean, isError: Boolean) {
        downloadTranscriptButton?.isEnabled = !isError && !inProgress
        progressBar?.setVisibility(inProgress, View.VISIBLE, View.GONE)
        if (isError) {
            // A new main-thread scope is created for each error, so the delayed view updates run
            // on the UI thread.
            val mainScope = MainScope()
            errorIcon?.setVisibility(true, View.VISIBLE, View.GONE)
            // Show the error icon briefly, then allow another download attempt
            mainScope.launch {
                delay(2000)
                errorIcon?.setVisibility(false, View.VISIBLE, View.GONE)
                downloadTranscriptButton?.isEnabled = true
            }
        }
    }

    private fun onDownloadTranscriptClick(viewHolder: ChatEndedMessageViewHolder, view: View) {
        // Progress is shown first, so the button is disabled before the listener receives the
        // row's adapter position through onScrolledTo.
        viewHolder.updateDownloadInlineButtonUI(inProgress = true, isError = false)
        viewHolder.adapter.itemClickListener?.onScrolledTo(viewHolder.adapterPosition)
    }

    /**
     * Exit clicks are reported through onTransferRequested, while restart clicks below go to
     * onChatEnded.
     */
    private fun onExitClick(viewHolder: ChatEndedMessageViewHolder, view: View) {
        viewHolder.adapter.itemClickListener?.onTransferRequested()
    }

    private fun onRestartClick(viewHolder: ChatEndedMessageViewHolder, view: View) {
        viewHolder.adapter.itemClickListener?.onChatEnded()
    }
}
