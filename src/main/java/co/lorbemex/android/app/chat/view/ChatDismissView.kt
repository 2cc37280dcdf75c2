/*
 * Builds the prompt shown when a chat is dismissed: a styled system-style message and two buttons,
 * resume and start new, whose taps go to lambdas the host supplies after construction. All styling
 * runs once in the init block and reads the chat system-message options from Configuration; a null
 * option at any level leaves that aspect at the layout's defaults. Configuration can hide the
 * new-chat button, and the configured button border width sets the size of a spacer between the
 * buttons.
 */
package co.lorbemex.android.app.chat.view

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.R
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.DesignUtil
import co.lorbemex.android.ui.util.StyleUtil
import com.google.android.material.button.MaterialButton

/**
 * A view offering to resume the chat or to start a new one.
 */
internal class ChatDismissView @JvmOverloads constructor(context: FragmentActivity, ujetStyle: UjetStyle) :
    LinearLayout(context) {
    /**
     * Null until the host calls the setter; a tap before then does nothing, because the click
     * handlers invoke it with a safe call.
     */
    private var resumeChatButtonClickListener: (() -> Unit)? = null
    private var newChatButtonClickListener: (() -> Unit)? = null
    init {
        View.inflate(context, R.layout.ujet_view_chat_dismiss, this)
        isFocusable = false

        val tvMessage = findViewById<TextView>(R.id.message_text_view)
        UjetViewStyler.styleSecondaryText(ujetStyle, tvMessage)
        UjetViewStyler.overrideTypeface(ujetStyle, tvMessage)

        val systemMessageStyle = Configuration.getInstance().stylesOptions?.chatStyles?.systemMessages
        tvMessage.let {
            StyleUtil.updateFontStyle(context, it, systemMessageStyle?.font, ujetStyle)
            StyleUtil.updateBackgroundStyle(
                it,
                systemMessageStyle?.backgroundColor,
                systemMessageStyle?.cornerRadius,
                systemMessageStyle?.border
            )
            // Extra inner padding so the text does not sit on the configured border or rounded
            // corners; 0 when no value comes back.
            val textPadding = StyleUtil.getTextPaddingWithInBorder(
                context,
                systemMessageStyle?.cornerRadius,
                systemMessageStyle?.border
            ) ?: 0
            // Adds to the layout's own padding rather than replacing it, and runs only from init,
            // so it is applied once.
            it.setPaddingRelative(
                it.paddingStart + textPadding,
                it.paddingTop + textPadding,
                it.paddingEnd + textPadding,
                it.paddingBottom + textPadding
            )
        }
        // The group gets a divider only when a button border width is configured; the width is
        // truncated to Int first.
        Configuration.getInstance().stylesOptions?.chatStyles?.systemMessages?.buttonStyle?.border?.width?.toInt()?.let {
            val shape = GradientDrawable().apply {
                // Square spacer of (w / 3 + w / 20) dp with integer division: a width of 12 gives
                // 4 + 0 = 4 dp, a width of 30 gives 10 + 1 = 11 dp, and any width below 3 gives 0.
                setSize(
                    DesignUtil.dpToPx(context, (it / 3) + (it / 20)).toInt(),
                    DesignUtil.dpToPx(context, (it / 3) + (it / 20)).toInt()
                )
            }

            findViewById<CustomMaterialButtonToggleGroup>(R.id.button_group_layout)
                .apply {
                    dividerDrawable = shape
                    showDividers = SHOW_DIVIDER_MIDDLE
                }

        }
        val resumeChatButton = findViewById<MaterialButton>(R.id.resume_chat_button)
        UjetViewStyler.stylePrimaryButton(ujetStyle, resumeChatButton)
        applyButtonStyle(resumeChatButton)
        resumeChatButton.setOnClickListener { onResumeChatButtonClick() }

        AccessibilityUtil.addButtonRoleToToggleButton(
            resumeChatButton,
            context.getString(R.string.ujet_chat_activate_text_talkback)
        )

        val newChatButton = findViewById<MaterialButton>(R.id.new_chat_button)

        // Only the visibility changes here; the hidden button is still styled and given its click
        // listener below.
        if (Configuration.getInstance().hideStartNewConversation) {
            newChatButton.visibility = View.GONE
        }

        UjetViewStyler.stylePrimaryButton(ujetStyle, newChatButton)
        applyButtonStyle(newChatButton)
        newChatButton.setOnClickListener { onNewChatButtonClick() }

        AccessibilityUtil.addButtonRoleToToggleButton(
            newChatButton,
            context.getString(R.string.ujet_chat_activate_text_talkback)
        )
    }

    fun setResumeChatButtonClickListener(listener: () -> Unit) {
        resumeChatButtonClickListener = listener
    }

    fun setNewChatButtonClickListener(listener: () -> Unit) {
        newChatButtonClickListener = listener
    }

    private fun onResumeChatButtonClick() = resumeChatButtonClickListener?.invoke()

    private fun onNewChatButtonClick() = newChatButtonClickListener?.invoke()

    /**
     * Applies the system-message button font and background on top of the primary-button styling
     * done just before; the UjetStyle used here comes from Injection, not from the constructor
     * argument.
     */
    private fun applyButtonStyle(button: MaterialButton) {
        val buttonStyle = Configuration.getInstance().stylesOptions?.chatStyles?.systemMessages?.buttonStyle
        val ujetStyle = Injection.provideUjetStyle(context)
        StyleUtil.updateFontStyle(context, button, buttonStyle?.font, ujetStyle)
        StyleUtil.updateBackgroundStyle(
            button,
            buttonStyle?.backgroundColor,
            buttonStyle?.cornerRadius,
            buttonStyle?.border
        )
    }
}
