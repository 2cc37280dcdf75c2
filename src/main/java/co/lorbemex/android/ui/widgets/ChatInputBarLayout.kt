/*
 * Builds and runs the chat footer: a styled input container holding a message field, an
 * actions-menu icon and an escalate icon, plus a transfer banner and a row of quick reply buttons.
 * The constructor inflates the layout and binds the fixed views. init must run next, because it
 * stores the style and listener that the styling steps and every callback read. Typed text goes
 * through a TextWatcher to the listener. Previews are debounced through a main-looper Handler, and
 * the same watcher switches the icons between side by side and stacked when fonts are large. The
 * transfer banner methods disable the inputs while a transfer runs and re-enable them two seconds
 * after it finishes.
 */
package co.lorbemex.android.ui.widgets

import android.app.Activity
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.animation.TranslateAnimation
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.lorbemex.android.commons.domain.chat.message.QuickReplyButton
import co.lorbemex.android.commons.domain.chat.message.QuickReplyLinkButton
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentQuickReplyButtonsChatMessage
import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage
import co.lorbemex.android.commons.util.ResizeTextAccessibilityUtil
import co.lorbemex.android.modulemanager.common.ui.UjetStylesOptions
import co.lorbemex.android.modulemanager.common.ui.domain.ChatActionsMenuStyle
import co.lorbemex.android.modulemanager.common.ui.domain.ChatInputBarStyle
import co.lorbemex.android.modulemanager.entrypoints.log.Logger
import co.lorbemex.android.ui.UiResourceIds
import co.lorbemex.android.ui.extensions.setVisibility
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.DesignUtil
import co.lorbemex.android.ui.util.StyleUtil
import com.google.android.material.button.MaterialButton
import java.util.concurrent.TimeUnit

/**
 * Chat footer view hosting the message input field, the chat actions menu button and the escalate button,
 * along with the transfer banner and the quick reply buttons.
 */
class ChatInputBarLayout : LinearLayout {
    /**
     * Callbacks through which the bar reports sends, previews, text changes and clicks, and
     * through which it reads and stores the icon alignment state and the per-line character count.
     * The bar holds one listener, set in init.
     */
    interface ChatInputBarListener {
        fun onChatMessageSend(message: String?)
        fun onSendChatMessagePreview(message: String?)
        fun onSetChatInput(text: String?)
        fun onChatActionsMenuIconClicked()
        fun showEscalateConfirmation()
        fun onQuickReplyClicked(chatMessage: VirtualAgentQuickReplyButtonsChatMessage?, button: QuickReplyButton?)
        /**
         * Read on each non-blank text change; null counts as false, so no preview is scheduled.
         */
        val isChatPreviewAvailable: Boolean?
        var actionIconAlignment: Boolean

        /**
         * Represents the maximum number of characters that can be displayed
         * in a single line of text given the current font size of the message edit text view.
         */
        var textCountPerLine: Int
    }

    private val rootView: LinearLayout
    private val bannerContainer: LinearLayout
    private val mainInputContainer: LinearLayout
    private val chatActionsMenuButton: ImageView
    private val escalateButton: ImageView
    private val messageEditTextLayout: RelativeLayout
    private val messageEditText: EditText
    /**
     * Used only to debounce previews. At most one MSG_UPDATE_MESSAGE_PREVIEW is pending at a time,
     * and when it fires it sends the field's text at that moment, not the text that scheduled it.
     */
    private val messageUpdateHandler: Handler

    private var inputBarStyles: ChatInputBarStyle? = null
    private var chatActionsMenuStyle: ChatActionsMenuStyle? = null

    /**
     * Looked up in applyBannerContainerStyles. clearResources sets them to null, after which
     * banner updates skip these views.
     */
    private var bannerTopBorder: View? = null
    private var progressBar: UjetProgressBar? = null
    private var successIcon: ImageView? = null
    private var descriptionText: TextView? = null

    /**
     * Scroll view holding the quick reply row. It starts as the footer's own view; embedded mode
     * replaces it with the caller's view, which also redirects setQuickReplyButtonsBottomMargin.
     */
    private var quickReplyButtons: View? = null
    private var ujetStyle: UjetStyle? = null

    private var listener: ChatInputBarListener? = null
    /**
     * Holds the text as it was before the latest edit (set in beforeTextChanged), or the text that
     * last scheduled a preview.
     */
    private var ongoingInput: String? = ""

    /**
     * Represents the maximum number of characters that can be displayed
     * in a single line of text given the current font size of the message edit text view.
     */
    private var textCountPerLine = 0

    /**
     * Represents the number of characters in the input field that will render the action icons vertically aligned.
     */
    private var textSizeWhenIconsAlignedVertically: Int? = null

    /**
     * Root height captured in init; setChatInputVisible restores it after collapsing the root to
     * zero.
     */
    private var footerViewHeight = 0

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Returning true marks the preview message as handled; any other message code falls
        // through to default handling.
        messageUpdateHandler = Handler(Looper.getMainLooper()) { msg ->
            if (msg.what == MSG_UPDATE_MESSAGE_PREVIEW) {
                listener?.onSendChatMessagePreview(ongoingInputMessage)
                true
            } else {
                false
            }
        }
        // Inflating with this view as root attaches the layout's children to the bar, so the
        // lookups below search those children.
        val view = LayoutInflater.from(context).inflate(UiResourceIds.layout.chat_input_bar_layout, this)
        view.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        rootView = findViewById(UiResourceIds.id.root_view)
        bannerContainer = findViewById(UiResourceIds.id.banner_container)
        mainInputContainer = findViewById(UiResourceIds.id.main_input_container)
        chatActionsMenuButton = findViewById(UiResourceIds.id.chat_actions_menu_button)
        escalateButton = findViewById(UiResourceIds.id.escalate_button)
        messageEditTextLayout = findViewById(UiResourceIds.id.message_edit_text_layout)
        messageEditText = findViewById(UiResourceIds.id.message_edit_text)
    }

    /**
     * Must run once after construction and before the other methods: several apply steps return
     * early when ujetStyle is unset, and the listener is null until now. footerViewHeight reads
     * rootView's layout params here, so the root must already carry them from inflation.
     */
    fun init(
        ujetStyle: UjetStyle,
        listener: ChatInputBarListener,
        hasHideActionsMenuPermission: Boolean,
        styles: UjetStylesOptions?,
        escalateButtonText: String
    ) {
        this.ujetStyle = ujetStyle
        this.listener = listener
        inputBarStyles = styles?.chatStyles?.userInputBar
        chatActionsMenuStyle = styles?.chatStyles?.chatActionsMenuStyle
        footerViewHeight = rootView.layoutParams.height
        quickReplyButtons = rootView.findViewById(UiResourceIds.id.footer_quick_reply_buttons)
        // Exposes the quick reply row to accessibility services.
        quickReplyButtons?.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        applyBannerContainerStyles()
        applyMainInputContainerStyles(inputBarStyles)
        applyChatActionsMenuButtonStyles(hasHideActionsMenuPermission, inputBarStyles, chatActionsMenuStyle)
        applyEscalateButtonStyles(escalateButtonText)
        applyMessageBoxStyles(inputBarStyles)
    }

    /**
     * Drops a pending preview so none is sent while stopped. The transfer-finished timer uses a
     * separate handler and is not cleared here.
     */
    fun onStop() {
        messageUpdateHandler.removeMessages(MSG_UPDATE_MESSAGE_PREVIEW)
    }

    /**
     * Becomes true only after at least one quick reply button is added, and is reset when the
     * buttons are cleared.
     */
    var isQuickReplyButtonsVisible = false
        private set

    /**
     * @param message text message to be displayed.
     */
    fun showTransferBanner(message: String) {
        // Inputs stay disabled while the banner shows; hideTransferBanner re-enables them. The
        // banner starts with the progress bar visible and the success icon gone.
        setMainContainerEnabled(false)
        setBannerViewVisibility(true, false)
        descriptionText?.text = message
        // Slides the banner up over 300 ms, from its measured height below its place to its final
        // position; fillAfter keeps it at the end position.
        val translateAnimation = TranslateAnimation(0.0f, 0.0f, bannerContainer.height.toFloat(), 0.0f)
        translateAnimation.duration = 300L
        translateAnimation.fillAfter = true
        bannerContainer.startAnimation(translateAnimation)
    }

    /**
     * Swaps the progress bar for the success icon without changing banner visibility. After two
     * seconds it hides the banner and re-enables the inputs. The delay runs on a fresh main-looper
     * handler, so onStop does not cancel it.
     */
    fun showTransferFinishedView(message: String) {
        descriptionText?.text = message
        setBannerViewVisibility(null, true)
        Handler(Looper.getMainLooper()).postDelayed({ this.hideTransferBanner() },
                TimeUnit.SECONDS.toMillis(2))
    }

    /**
     * Shows the quick reply buttons of the given chat message. If the message has no visible
     * quick reply buttons, the buttons that might be visible are removed.
     */
    fun updateQuickReplyButtons(
        chatMessage: ChatMessage,
        quickReplyButtonsContainer: LinearLayout? = null,
        quickReplyButtons: HorizontalScrollView? = null,
        rvMessages: RecyclerView? = null,
        isEmbedded: Boolean = false
    ) {
        // Defaults to the footer's own list. Embedded mode swaps in the caller's container and
        // scroll view, and the scroll view replacement stays in the field for later calls.
        var quickRepliesLinearLayout = rootView.findViewById<View>(UiResourceIds.id.quick_reply_list_view)
        if (isEmbedded) {
            quickRepliesLinearLayout = quickReplyButtonsContainer
            this.quickReplyButtons = quickReplyButtons
        }
        // Any other message type, or a quick reply message whose buttons are hidden, falls through
        // to the clearing code at the end.
        if (chatMessage is VirtualAgentQuickReplyButtonsChatMessage) {
            if (chatMessage.quickReplyButtonsVisible) {
                this.quickReplyButtons?.visibility = VISIBLE
                // Old buttons are removed before the new set is added, so repeated calls with the
                // same message do not duplicate buttons.
                val mButtonLinearLayout = quickRepliesLinearLayout as LinearLayout?
                mButtonLinearLayout?.removeAllViews()
                for (item in chatMessage.quickReplyButtons) {
                    // Without a style this returns part way through: the scroll view is already
                    // visible and the list cleared, and no buttons are added.
                    val style = ujetStyle ?: return
                    val button = MaterialButton(
                        context, null, UiResourceIds.style.UjetButton_QuickReplyButton
                    )
                    val params = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
                    params.marginStart = getPixelSize(UiResourceIds.dimen.ujet_chat_message_margin)
                    params.marginEnd = getPixelSize(UiResourceIds.dimen.ujet_chat_message_margin)
                    button.setLayoutParams(params)
                    // Caps each button at a fraction of the screen width: a 360 dp wide screen
                    // gives 360 / 4.5 = 80 dp, which is then converted to pixels.
                    val maxQuickReplyButtonWidthInDpi =
                        (resources.configuration.screenWidthDp / 4.5f).toInt()
                    button.maxWidth = DesignUtil.dpToPx(context, maxQuickReplyButtonWidthInDpi)
                        .toInt()
                    button.minWidth = getPixelSize(UiResourceIds.dimen.ujet_chat_quick_reply_buttons_min_width)
                    button.text = item.title
                    button.strokeWidth = getPixelSize(UiResourceIds.dimen.ujet_chat_quick_reply_buttons_stroke)
                    button.insetTop = getPixelSize(UiResourceIds.dimen.ujet_chat_quick_reply_buttons_inset_top_bottom)
                    button.insetBottom = getPixelSize(UiResourceIds.dimen.ujet_chat_quick_reply_buttons_inset_top_bottom)
                    button.cornerRadius = getPixelSize(UiResourceIds.dimen.ujet_chat_sticky_buttons_corner_radius)
                    button.minHeight = getPixelSize(UiResourceIds.dimen.ujet_chat_quick_reply_buttons_min_height)
                    button.gravity = Gravity.CENTER
                    button.textSize = 14f
                    button.isAllCaps = false
                    button.setPaddingRelative(
                        getPixelSize(
                            UiResourceIds.dimen.ujet_chat_quick_reply_buttons_horizontal_padding_start_end
                        ),
                        getPixelSize(
                            UiResourceIds.dimen.ujet_chat_quick_reply_buttons_horizontal_padding_top_bottom
                        ),
                        getPixelSize(
                            UiResourceIds.dimen.ujet_chat_quick_reply_buttons_horizontal_padding_start_end
                        ),
                        getPixelSize(
                            UiResourceIds.dimen.ujet_chat_quick_reply_buttons_horizontal_padding_top_bottom
                        )
                    )
                    // Link buttons get underlined text.
                    if (item is QuickReplyLinkButton) {
                        button.paintFlags = Paint.UNDERLINE_TEXT_FLAG
                    }

                    UjetViewStyler.stylePrimaryButton(style, button)
                    // A link button opens its URL with ACTION_VIEW; if no app handles it, the
                    // error is only logged. The listener is notified on every click, links
                    // included, whether or not the link opened.
                    button.setOnClickListener {
                        if (item is QuickReplyLinkButton && item.link != null) {
                            try {
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(item.link)
                                    )
                                )
                            } catch (ex: ActivityNotFoundException) {
                                Logger.w(ex, ex.message)
                            }
                        }
                        listener?.onQuickReplyClicked(chatMessage, item)
                    }
                    mButtonLinearLayout!!.addView(button)
                    // Set inside the loop, so a message with an empty button list leaves the flag
                    // unchanged.
                    this.isQuickReplyButtonsVisible = true
                }
                // In embedded mode the messages list gets bottom padding equal to the buttons
                // container height, so the buttons do not cover the last messages. post defers
                // reading the height so that it can reflect the newly added buttons.
                if (isEmbedded && mButtonLinearLayout != null) {
                    mButtonLinearLayout.post {
                        if (rvMessages != null) {
                            val buttonsContainerHeight = quickRepliesLinearLayout.height
                            rvMessages.setPadding(
                                rvMessages.paddingLeft,
                                rvMessages.paddingTop,
                                rvMessages.paddingRight,
                                buttonsContainerHeight
                            )
                        }
                    }
                }
                return
            }
        }
        (quickRepliesLinearLayout as LinearLayout?)!!.removeAllViews()
        // Clearing path: no buttons remain, so the flag and the scroll view's visibility are
        // reset.
        isQuickReplyButtonsVisible = false
        this.quickReplyButtons?.visibility = GONE
    }

    /**
     * Hides the input by collapsing the root to zero height instead of removing it, and restores
     * the height captured in init when shown again. Hiding also dismisses the keyboard. Does
     * nothing if the root has no layout params.
     */
    fun setChatInputVisible(activity: Activity, visible: Boolean) {
        val layout = rootView.layoutParams ?: return
        messageEditText.setVisibility(visible, VISIBLE, GONE)
        if (visible) {
            layout.height = footerViewHeight
            rootView.layoutParams = layout
        } else {
            layout.height = 0
            rootView.layoutParams = layout
            hideKeyboard(activity)
        }
    }

    val isEscalateButtonVisible: Boolean
        get() = escalateButton.visibility == VISIBLE

    /**
     * Shown only when enabled and the style allows it: no input bar style, no escalate icon entry,
     * or an entry whose visible flag is true. An entry with visible false or null keeps it hidden.
     * Alignment is refreshed because the text field anchors to this button when it is visible.
     */
    fun setEscalateEnabled(enable: Boolean) {
        val isVisible = enable &&
            (inputBarStyles == null || inputBarStyles!!.escalateIcon == null || inputBarStyles!!.escalateIcon?.visible == true)
        escalateButton.setVisibility(isVisible, VISIBLE, GONE)
        updateActionIconsAlignment()
    }

    /**
     * Decides from the entered text whether the action icons are aligned vertically and updates
     * the layout accordingly. Only applies when large font sizes are in use.
     */
    private fun alignActionIcons(currentText: String) {
        // Applies only with large fonts. It returns unless the max font size is at least 2.0 or
        // ResizeTextAccessibilityUtil reports that the font size limit is exceeded.
        if (ResizeTextAccessibilityUtil.getMaxFontSize(context) < 2.0f &&
            !ResizeTextAccessibilityUtil.isFontSizeExceededLimit(context)
        ) {
            return
        }
        val lineCount = messageEditText.lineCount
        // Once a threshold is cached, the decision uses character count instead of lineCount. With
        // a threshold of 20, 21 characters give (true, false) and stack the icons, while 20 or
        // fewer give (false, true) and keep them side by side. Without a threshold both are false
        // and only lineCount decides.
        val (isFirstTextLine, toAlignActionIcons) = textSizeWhenIconsAlignedVertically?.let {
            Pair(it < currentText.length, it >= currentText.length)
        } ?: Pair(false, false)

        val isMessageEnteredInMultipleTextLines = isFirstTextLine || lineCount > 1

        // Stacked icons are chosen when the text is longer than the threshold, or, before any
        // threshold exists, when the text wraps past one line.
        val isLongText = !toAlignActionIcons && isMessageEnteredInMultipleTextLines

        // Stored on the listener, which updateActionIconsAlignment reads back on the next line.
        listener?.actionIconAlignment = isLongText
        updateActionIconsAlignment()

        // The threshold is cached only on the first switch to stacked icons. It stays until an
        // edit starts from an empty field.
        if (!isLongText || textSizeWhenIconsAlignedVertically != null) return

        // First time text is displayed in multiline => textCountPerLine variable is initialized and cached.
        // In case the variable is not initialised by the listener or the line count is <= 1 => update manually
        if (messageEditText.lineCount <= 1 || listener?.textCountPerLine ?: 0 <= 0) {
            // Falls back to the length of the last text that fit on one line (recorded in
            // afterTextChanged) and shares that value with the listener.
            textSizeWhenIconsAlignedVertically = textCountPerLine
            listener?.textCountPerLine = textCountPerLine
            return
        }
        // Otherwise reuses the count the listener already holds.
        textSizeWhenIconsAlignedVertically = listener?.textCountPerLine
    }

    /**
     * Returns the top margin of the chat actions menu button. When the icons are vertically aligned,
     * the icons are centered within the input container.
     */
    private fun getChatActionsMenuButtonTopMargin(iconsVerticallyAligned: Boolean): Int {
        var topMargin = iconMargin
        // Side by side, the top margin is just the icon margin.
        if (!iconsVerticallyAligned) {
            return topMargin
        }
        // With iconsAlignment.VERTICAL center chat actions icon vertically
        topMargin *= 2
        val containerHeight = mainInputContainer.height + topMargin
        var buttonsHeight = 0
        var icons = 0
        if (chatActionsMenuButton.visibility == VISIBLE) {
            icons++
            buttonsHeight += chatActionsMenuButton.height
        }
        if (escalateButton.visibility == VISIBLE) {
            icons++
            buttonsHeight += escalateButton.height
        }
        // Worked example with iconMargin 8, container height 200 and two 48 px icons: 200 + 16 =
        // 216, minus 3 × 8 and 96 gives 96, halved to 48. The heights are the last measured ones,
        // so before layout they can be 0.
        val sendButtonTopMargin = containerHeight - (icons + 1) * iconMargin - buttonsHeight
        topMargin = sendButtonTopMargin / 2
        // A container too short for the icons gives a negative value, which falls back to the
        // plain margin.
        if (topMargin < 0) {
            topMargin = iconMargin
        }
        return topMargin
    }

    /**
     * Both getters resolve the dimension resource again on each access.
     */
    private val iconMargin: Int
        get() = getPixelSize(UiResourceIds.dimen.ujet_chat_input_bar_icon_margin)
    private val iconLayoutParams: Int
        get() = getPixelSize(UiResourceIds.dimen.ujet_chat_input_bar_icon_params)

    fun requestFocusOfChatActionsMenu() {
        chatActionsMenuButton.requestFocus()
    }

    fun invokeFocusEventOnEscalateButton() {
        // Uses the view's own handler, available while it is attached, to delay the focus and the
        // focused accessibility event by 300 ms.
        handler.postDelayed(
            {
                escalateButton.requestFocus()
                escalateButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            },
            ESCALATE_BUTTON_ANNOUNCEMENT_DELAY_DURATION
        )
    }

    val mainInputContainerHeight: Int
        get() = mainInputContainer.height

    fun setActionsMenuContentDescription(description: String) {
        chatActionsMenuButton.contentDescription = description
    }

    /**
     * Inserts the saved feedback chat message while start/create/recreate of the activity with the saved message
     *
     * @param message Saved feedback message
     */
    fun displaySavedChatInput(message: String) {
        // Empty saved text is ignored, and text equal to the current field is not set again.
        // Otherwise setText fires the watcher, which reports the text to the listener and may
        // schedule a preview.
        if (message.isNotEmpty()) {
            if (message != ongoingInputMessage) {
                messageEditText.setText(message)
            }
        }
    }

    /**
     * Called by the transfer-finished timer and by clearResources. It leaves the progress and
     * success icon state as it was.
     */
    private fun hideTransferBanner() {
        setBannerViewVisibility(false)
        setMainContainerEnabled(true)
    }

    /**
     * Each argument controls its own group of views, and null leaves that group unchanged, so a
     * caller can update only visibility or only the progress state.
     */
    private fun setBannerViewVisibility(isVisible: Boolean? = null, isTransferFinished: Boolean? = null) {
        if (isVisible != null) {
            bannerTopBorder?.visibility = if (isVisible) VISIBLE else GONE
            descriptionText?.visibility = if (isVisible) VISIBLE else GONE
            bannerContainer.visibility = if (isVisible) VISIBLE else GONE
        }
        if (isTransferFinished != null) {
            progressBar?.visibility = if (isTransferFinished) GONE else VISIBLE
            successIcon?.visibility = if (isTransferFinished) VISIBLE else GONE
        }
    }

    /**
     * With stacked icons the escalate button goes below the actions button; side by side it goes
     * after it.
     */
    private fun getLayoutParamsRule(isVerticallyAligned: Boolean): Int {
        return if (isVerticallyAligned) RelativeLayout.BELOW else RelativeLayout.END_OF
    }

    /**
     * Updates the layout params of the action icons and the text field according to
     * the action icon alignment reported by the listener.
     */
    fun updateActionIconsAlignment() {
        // Defaults to side by side when no listener is set. Hidden buttons keep their old params,
        // but the text field is always re-anchored.
        val isVerticallyAligned = listener != null && listener!!.actionIconAlignment
        if (chatActionsMenuButton.visibility == VISIBLE) {
            updateChatActionsMenuButtonParams(isVerticallyAligned)
        }
        if (escalateButton.visibility == VISIBLE) {
            updateEscalationButtonParams(isVerticallyAligned)
        }
        updateMessageEditTextParams(isVerticallyAligned)
    }

    /**
     * Places the text field after the chat actions menu button when the icons are vertically aligned,
     * otherwise after the escalate button if it is visible.
     */
    private fun updateMessageEditTextParams(isVerticallyAligned: Boolean) {
        val layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // With stacked icons the escalate button sits below the actions button, so the field
        // follows the actions button. Side by side, the field follows the last visible icon.
        val anchorView = if (isVerticallyAligned) {
            chatActionsMenuButton.id
        } else {
            // Horizontally aligned
            if (escalateButton.visibility == VISIBLE) {
                escalateButton.id
            } else {
                chatActionsMenuButton.id
            }
        }
        layoutParams.addRule(RelativeLayout.END_OF, anchorView)
        layoutParams.topMargin = iconMargin
        layoutParams.bottomMargin = iconMargin
        layoutParams.marginEnd = iconMargin
        messageEditTextLayout.layoutParams = layoutParams
    }

    /**
     * Updates chat actions button margins.
     *
     * @param iconsVerticallyAligned boolean represent if icons are vertically aligned or horizontally
     */
    private fun updateChatActionsMenuButtonParams(iconsVerticallyAligned: Boolean) {
        // New params replace all earlier rules, so the actions button has no relative anchor; only
        // its margins, including the computed top margin, change.
        val layoutParams = RelativeLayout.LayoutParams(iconLayoutParams, iconLayoutParams)
        layoutParams.topMargin = getChatActionsMenuButtonTopMargin(iconsVerticallyAligned)
        layoutParams.bottomMargin = iconMargin
        layoutParams.marginStart = iconMargin
        layoutParams.marginEnd = iconMargin
        chatActionsMenuButton.layoutParams = layoutParams
        chatActionsMenuButton.setPadding(iconMargin, iconMargin, iconMargin, iconMargin)
    }

    /**
     * Updates escalate button margins.
     *
     * - Vertically aligned -> below the chat actions button
     * - Horizontally aligned -> after the chat actions button
     *
     * @param iconsVerticallyAligned boolean represent if icons are vertically aligned or horizontally
     */
    private fun updateEscalationButtonParams(iconsVerticallyAligned: Boolean) {
        val layoutParams = RelativeLayout.LayoutParams(iconLayoutParams, iconLayoutParams)
        layoutParams.addRule(
            getLayoutParamsRule(iconsVerticallyAligned),
            UiResourceIds.id.chat_actions_menu_button
        )
        // With stacked icons the button gets a start margin and no top margin; side by side it
        // gets a top margin instead.
        if (iconsVerticallyAligned) {
            layoutParams.marginStart = iconMargin
        } else {
            layoutParams.topMargin = iconMargin
        }
        layoutParams.bottomMargin = iconMargin
        layoutParams.marginEnd = iconMargin
        escalateButton.layoutParams = layoutParams
        escalateButton.setPadding(iconMargin, iconMargin, iconMargin, iconMargin)
    }

    /**
     * Converts a dimension resource to whole pixels.
     */
    private fun getPixelSize(dimensResId: Int): Int {
        return resources.getDimensionPixelSize(dimensResId)
    }

    /*
     * Gets the current feedback chat message on the field
     */
    private val ongoingInputMessage: String
        get() = messageEditText.text.toString()

    /**
     * Hides the banner, colours it and its top border from the style, styles the description text,
     * tints the progress bar light gray and hides the success icon. The views found are kept in
     * fields for the banner methods. Does nothing when no style is set.
     */
    private fun applyBannerContainerStyles() {
        val style = ujetStyle ?: return
        bannerContainer.setVisibility(GONE)
        bannerContainer.setBackgroundColor(style.primaryBackgroundColor)
        bannerTopBorder = findViewById(UiResourceIds.id.banner_top_border)
        bannerTopBorder?.setBackgroundColor(style.dividerBackgroundColor)
        bannerTopBorder = bannerContainer.findViewById(UiResourceIds.id.banner_top_border)
        val description = bannerContainer.findViewById<TextView?>(
            UiResourceIds.id.description
        )
        if (description != null) {
            UjetViewStyler.overrideTypeface(style, description)
            UjetViewStyler.styleSecondaryText(style, description)
        }
        descriptionText = description
        val progressBar = bannerContainer.findViewById<UjetProgressBar>(
            UiResourceIds.id.progressBar
        )
        // SRC_IN keeps the bar's shape and replaces its colour with the tint.
        progressBar.setColorFilter(
            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                ContextCompat.getColor(progressBar.context, UiResourceIds.color.ujet_gray_lighter),
                BlendModeCompat.SRC_IN
            )
        )
        this.progressBar = progressBar
        val successIcon = bannerContainer.findViewById<ImageView?>(
            UiResourceIds.id.success_icon
        )
        successIcon?.visibility = GONE
        this.successIcon = successIcon
    }

    /**
     * Uses the passed text as the content description. The icon shows unless the input bar style
     * sets its visible flag to false, and a missing style or flag defaults to shown. The style's
     * icon replaces the default drawable when given, and clicks ask the listener to confirm
     * escalation.
     */
    private fun applyEscalateButtonStyles(escalateButtonContentDescription: String?) {
        escalateButton.contentDescription = escalateButtonContentDescription
        val isEscalateButtonVisible = inputBarStyles?.escalateIcon?.visible ?: true
        escalateButton.setVisibility(!isEscalateButtonVisible, GONE, VISIBLE)
        val defaultIcon = UiResourceIds.drawable.ujet_ic_escalate_chat
        StyleUtil.setButtonImageOfDefault(
            escalateButton.context, ujetStyle, escalateButton,
            inputBarStyles?.escalateIcon?.icon, defaultIcon
        )
        escalateButton.setOnClickListener { v: View? -> listener?.showEscalateConfirmation() }
    }

    /**
     * Styles the container's top border and background from named colour resources.
     */
    private fun applyMainInputContainerStyles(styles: ChatInputBarStyle?) {
        val style = ujetStyle ?: return
        val topBorder = mainInputContainer.findViewById<View>(UiResourceIds.id.top_border)
        val borderColor = styles?.topBorder?.color
        // Check if border color provided is available in xml as R.color or else return its Resource Value as inferred from its name
        val colorValueId = StyleUtil.getColorResIdByName(
            context,
            borderColor
        )
        // A colour name that resolves to no resource, including a missing name, collapses the
        // border to zero height. Otherwise the border gets that colour and a height of the style's
        // width in dp: a width of 2 becomes dpToPx(2) pixels.
        if (colorValueId == 0) {
            topBorder.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0)
        } else {
            topBorder.setBackgroundColor(DesignUtil.getColor(context, colorValueId))
            val topBorderWidth = (styles?.topBorder?.width ?: 0).toInt()
            val topBorderWidthInDp = DesignUtil.dpToPx(context, topBorderWidth).toInt()
            topBorder.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, topBorderWidthInDp)
        }
        // Check if provided bkg color is available in xml as R.color or else return its Resource Value
        val backgroundColor = styles?.backgroundColor
        val backgroundColorResId = StyleUtil.getColorResIdByName(
            context,
            backgroundColor
        )
        // An unresolved background name falls back to the style's chat footer colour.
        val colorBackground = if (backgroundColorResId == 0) {
            style.chatFooterBackgroundColor
        } else {
            ContextCompat.getColor(context, backgroundColorResId)
        }
        mainInputContainer.setBackgroundColor(colorBackground)
    }

    private fun applyChatActionsMenuButtonStyles(
        hasHideActionsMenuScope: Boolean,
        inputBarStyle: ChatInputBarStyle?,
        chatActionsMenuStyle: ChatActionsMenuStyle?
    ) {
        // Null visibility flags count as enabled; only an explicit false disables an entry.
        val hasCameraDisabled =
                chatActionsMenuStyle?.cameraIcon?.visible == false
        val hasGalleryDisabled =
                chatActionsMenuStyle?.selectPhotoFromLibraryIcon?.visible == false
        // Hidden when the hide-menu permission is held, or when both the camera and photo library
        // entries are explicitly disabled.
        val isHidden: Boolean = hasHideActionsMenuScope || (
                hasCameraDisabled &&
                        hasGalleryDisabled)
        chatActionsMenuButton.setVisibility(isHidden, GONE, VISIBLE)
        val defaultIcon = UiResourceIds.drawable.ujet_ic_chat_actions
        // Apply icon styles
        StyleUtil.setButtonImageOfDefault(
            chatActionsMenuButton.context,
            ujetStyle,
            chatActionsMenuButton,
            inputBarStyle?.chatActionsMenuIcon?.icon,
            defaultIcon
        )
        // Notifies the listener, then hides the keyboard.
        chatActionsMenuButton.setOnClickListener { view ->
            listener?.onChatActionsMenuIconClicked()
            hideKeyboard(chatActionsMenuButton.context)
        }
    }

    private fun applyMessageBoxStyles(inputBarStyles: ChatInputBarStyle?) {
        val style = ujetStyle ?: return
        UjetViewStyler.overrideTypeface(style, messageEditText)
        UjetViewStyler.styleTertiaryEditText(style, messageEditText)
        val editTextCursorColor = inputBarStyles?.inputField?.cursorColor
        val textCursorColorResId = StyleUtil.getColorResIdByName(context, editTextCursorColor)
        if (textCursorColorResId != 0) {
            // From Android Q the cursor drawable can be set directly: a solid bar 2 dp wide and as
            // tall as the text size, built as a gradient whose two stops share one colour. Older
            // versions go through StyleUtil.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val textCursorWidth = DesignUtil.dpToPx(context, 2).toInt()
                val textCursorColor = ContextCompat.getColor(context, textCursorColorResId)
                val textCursorColors = intArrayOf(textCursorColor, textCursorColor)
                val drawable = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, textCursorColors)
                drawable.setSize(textCursorWidth, messageEditText.textSize.toInt())
                messageEditText.textCursorDrawable = drawable
            } else {
                StyleUtil.setCursorColor(messageEditText, textCursorColorResId)
            }
        }

        //Apply placeholder Text
        inputBarStyles?.inputField?.placeholderText?.let { setHint(it) }
        //Apply font style
        val font = inputBarStyles?.inputField?.font
        StyleUtil.updateFontStyle(context, messageEditText, font, style)
        // The watcher keeps ongoingInput, the preview schedule and the icon alignment in step with
        // the text. It stays registered for the life of the view.
        messageEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                val inputMessage = s.toString()
                // s is still the text before the edit here, so ongoingInput holds the previous
                // text.
                ongoingInput = inputMessage

                // An edit that starts from an empty field clears the cached alignment threshold,
                // so the next long message measures it again.
                if (ongoingInput?.isEmpty() == true) {
                    textSizeWhenIconsAlignedVertically = null
                }
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                val msg = s.toString()
                // The listener is told about every change, blank ones included, before the blank
                // check returns early.
                listener?.onSetChatInput(msg)
                if (msg.isBlank()) {
                    return
                }
                val isChatPreviewAvailable = listener?.isChatPreviewAvailable ?: false
                val ongoingInputChanged = ongoingInput != msg
                val hasMessages = messageUpdateHandler.hasMessages(MSG_UPDATE_MESSAGE_PREVIEW)
                // Debounce: a preview is scheduled only when none is pending. While typing runs
                // on, one preview goes out every 2 seconds with the text current at that moment.
                if (isChatPreviewAvailable && ongoingInputChanged && !hasMessages) {
                    ongoingInput = msg
                    val message = messageUpdateHandler.obtainMessage(MSG_UPDATE_MESSAGE_PREVIEW)
                    messageUpdateHandler.sendMessageDelayed(message, MESSAGE_PREVIEW_DELAY)
                }
                // Records the length while the text still fits on one line, and the last such
                // value becomes the per-line count used as the alignment threshold. If the field
                // shows one line at 18 characters and two at 19, the value stays 18.
                if (messageEditText.lineCount == 1) {
                    textCountPerLine = msg.length
                }
                alignActionIcons(msg)
            }
        })
        // The keyboard shows a send action and avoids full-screen extract mode, and the field
        // shows at most four lines.
        messageEditText.imeOptions = EditorInfo.IME_ACTION_SEND or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        messageEditText.setRawInputType(InputType.TYPE_CLASS_TEXT)
        messageEditText.maxLines = INPUT_FIELD_MAX_LINES
        messageEditText.setImeActionLabel("Send", EditorInfo.IME_ACTION_SEND)
        messageEditText.setOnEditorActionListener { view, i, keyEvent ->
            // The keyboard's send action comes without a key event; a hardware Enter with one.
            if (keyEvent == null && i != EditorInfo.IME_ACTION_SEND) {
                // Other IME actions without a key event are left to default handling.
                return@setOnEditorActionListener false
            }
            // An empty field sends nothing. The field is cleared after sending, so a second Enter
            // event from the same key press finds it empty.
            if (messageEditText.text.isNotEmpty() && (keyEvent == null || keyEvent.keyCode == KeyEvent.KEYCODE_ENTER)) {
                listener?.onChatMessageSend(view.text.toString())
                messageEditText.setText("")
            }
            // The action is consumed either way, so Enter on an empty field does nothing.
            true
        }
        // Starts empty. Because the watcher is already attached, the listener receives an empty
        // text once during init.
        messageEditText.setText("")

        // Check if provided bkg color is available in xml as R.color or else return its Resource Value
        val backgroundColor = inputBarStyles?.backgroundColor
        val backgroundColorResId = StyleUtil.getColorResIdByName(context, backgroundColor)
        val colorBackground = if (backgroundColorResId == 0) {
            style.chatFooterBackgroundColor
        } else {
            ContextCompat.getColor(context, backgroundColorResId)
        }
        // Border width and corner radius are given in dp and default to 0.
        val borderWidth = inputBarStyles?.inputField?.border?.width?.toInt() ?: 0
        val borderWidthInDp = DesignUtil.dpToPx(context, borderWidth)
        val borderColor = inputBarStyles?.inputField?.border?.color
        val cornerRadius = inputBarStyles?.inputField?.cornerRadius?.toInt() ?: 0
        val cornerRadiusInDp = DesignUtil.dpToPx(context, cornerRadius)

        messageEditText.background = StyleUtil.createBorderedBackground(
            context, colorBackground, borderWidthInDp,
            borderColor, cornerRadiusInDp
        )

        // All the 4 values must be of pixel values.
        // Converting to dp means, for larger border or cornerRadius, the text will be cropped.
        val paddingByScale = (borderWidthInDp +
                DesignUtil.getDimensionPixelSize(context, UiResourceIds.dimen.ujet_chat_input_bar_layout_padding)).toInt()
        // Worked example at density 2 with a 12 px layout padding: a 2 dp border is 4 px, giving
        // 16 px sides. A 16 dp corner radius is 32 px, a quarter of which is 8, so top and bottom
        // get 24 px.
        val paddingByCornerRadius = (cornerRadiusInDp / 4).toInt()

        messageEditText.setPadding(
            paddingByScale,
            paddingByScale + paddingByCornerRadius,
            paddingByScale,
            paddingByScale + paddingByCornerRadius
        )
    }

    /**
     * Closes the soft keyboard for this bar's window. It does nothing if the service is
     * unavailable or the field has no window token.
     */
    fun hideKeyboard(context: Context) {
        val imm = context.applicationContext
            ?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

        if (imm != null) {
            val windowToken = messageEditText.windowToken
            if (windowToken != null) {
                imm.hideSoftInputFromWindow(windowToken, 0)
            }
        }
    }

    fun setHint(hintText: String?) {
        messageEditText.hint = hintText
    }

    /**
     * Toggles whether the field and both icons are exposed to accessibility services, and whether
     * the icons can take focus. The field's own focusability is unchanged.
     */
    fun setFocus(hasFocus: Boolean) {
        val focusType = if (hasFocus) IMPORTANT_FOR_ACCESSIBILITY_YES else IMPORTANT_FOR_ACCESSIBILITY_NO
        messageEditText.importantForAccessibility = focusType
        for (view in listOf<View>(escalateButton, chatActionsMenuButton)) {
            view.isFocusable = hasFocus
            view.importantForAccessibility = focusType
        }
    }

    /**
     * Applies to whichever scroll view is current, the footer's or the one set in embedded mode.
     * Its layout params must be margin params.
     */
    fun setQuickReplyButtonsBottomMargin(bottomMargin: Int) {
        if (quickReplyButtons != null) {
            val layoutParams = (quickReplyButtons
                ?: return).layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.bottomMargin = bottomMargin
            (quickReplyButtons
                ?: return).layoutParams = layoutParams
        }
    }

    /**
     * Shows the button regardless of the hide rules applied in init.
     */
    fun showChatActionsMenuButton() {
        chatActionsMenuButton.visibility = VISIBLE
    }

    fun setImeActionLabel(label: String) {
        messageEditText.setImeActionLabel(label, EditorInfo.IME_ACTION_SEND)
    }

    /**
     * Hides the banner and re-enables the inputs before dropping the banner view references.
     */
    fun clearResources() {
        hideTransferBanner()
        bannerTopBorder = null
        descriptionText = null
        progressBar = null
    }

    /**
     * Locks or unlocks the field and both icons together, as the transfer banner requires.
     */
    private fun setMainContainerEnabled(enable: Boolean) {
        messageEditText.isEnabled = enable
        chatActionsMenuButton.isEnabled = enable
        escalateButton.isEnabled = enable
    }

    companion object {
        private const val MSG_UPDATE_MESSAGE_PREVIEW = 1
        /**
         * Debounce window for previews, in milliseconds.
         */
        private const val MESSAGE_PREVIEW_DELAY = 2000L
        /**
         * Delay before focusing the escalate button, in milliseconds.
         */
        private const val ESCALATE_BUTTON_ANNOUNCEMENT_DELAY_DURATION: Long = 300
        /**
         * Maximum number of lines the message field shows.
         */
        private const val INPUT_FIELD_MAX_LINES = 4
    }
}
