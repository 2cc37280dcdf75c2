/*
 * Shows the chat action menu as a bottom sheet with a title, a close button, a download-transcript
 * row and an end-chat button, and forwards each action to the ChatMenuOptionsListener given at
 * construction. Every control is looked up as nullable, so if the layout lacks one, its setup is
 * skipped. Close, download and end-chat also get key listeners that move focus in that order with
 * D-pad down or Tab and back with D-pad up, skipping targets that are not visible. The host
 * reports transcript progress or failure through updateDownloadButtonUI, which toggles a spinner
 * and an error icon and sets whether the row can be used.
 */
package co.lorbemex.android.app.chat.view

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.R
import co.lorbemex.android.modulemanager.common.ui.domain.EndButtonStyle
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.extensions.setVisibility
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.DesignUtil
import co.lorbemex.android.ui.util.StyleUtil
import co.lorbemex.android.ui.widgets.UjetProgressBar
import android.graphics.drawable.GradientDrawable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Displays Chat's action menu.
 */
class ChatOptionsMenuView @JvmOverloads constructor(
    context: FragmentActivity,
    forceUiRTL: Boolean,
    endButtonStyle: EndButtonStyle?,
    ujetStyle: UjetStyle,
    listener: ChatMenuOptionsListener,
) :
    LinearLayout(context) {

    private val listener: ChatMenuOptionsListener
    /**
     * Public, unlike the other views; null when the layout has no close_btn view.
     */
    val closeButton: TextView?
    private val endChatButton: FancyButton?
    private val downloadTranscriptContainer: LinearLayout?
    private val downloadTranscriptProgressBar: UjetProgressBar?
    private val downloadTranscriptErrorIcon: ImageView?
    private val scope: CoroutineScope

    init {
        inflate(context, R.layout.ujet_view_chat_menu_options, this)
        isFocusable = false

        this.listener = listener

        val title = findViewById<TextView?>(R.id.title)
        if (title != null) {
            title.text = context.getString(R.string.ujet_chat_action_menu_title)
            UjetViewStyler.overrideTypeface(ujetStyle, title)
            title.setTextColor(ujetStyle.textPrimaryColor)
        }

        closeButton = findViewById(R.id.close_btn)
        closeButton?.text = context.getString(R.string.ujet_chat_form_close)
        closeButton?.let { UjetViewStyler.overrideTypeface(ujetStyle, it) }
        closeButton?.setOnClickListener { onCloseButtonClick() }
        closeButton?.setTextColor(ujetStyle.textPrimaryColor)

        closeButton?.let {
            setupKeyNavigation(it, TYPE_CLOSE_BUTTON)
        }
        findViewById<ImageView?>(R.id.ic_back)

        // Hidden when the UI is forced right-to-left or the style explicitly sets visible to
        // false; a null style leaves it visible.
        endChatButton = findViewById<FancyButton?>(R.id.chat_ended_button)
            ?.also {
                it.setVisibility(
                    condition = forceUiRTL || endButtonStyle?.visible == false,
                    whenTrue = View.GONE,
                    whenFalse = View.VISIBLE
                )
                StyleUtil.updateFontStyle(context, it, endButtonStyle?.font, ujetStyle)
                it.setOnClickListener { onEndChatButtonClick() }
                setupKeyNavigation(it, TYPE_END_CHAT_BUTTON)
                // The bottom margin is the system bar's bottom inset plus 20 dp converted to
                // pixels, so the button sits above the system bar.
                val layoutParams = it.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.bottomMargin = DesignUtil.getSystemBarInsets(context).bottom +
                    DesignUtil.dpToPx(context, 20).toInt()
                it.layoutParams = layoutParams
            }

        downloadTranscriptContainer = findViewById<LinearLayout>(R.id.download_transcript_container)?.also {
            it.setOnClickListener { onDownloadTranscriptClick() }
            it.findViewById<TextView>(R.id.download_transcript_text).apply {
                setTextColor(ujetStyle.textPrimaryColor)
                UjetViewStyler.overrideTypeface(ujetStyle, this)
            }
            setupKeyNavigation(it, TYPE_DOWNLOAD_TRANSCRIPT)
        }
        downloadTranscriptProgressBar = findViewById(R.id.download_transcript_progress_bar)
        downloadTranscriptErrorIcon = findViewById(R.id.download_transcript_error_icon)
        // Main-thread scope, used only to hide the transcript error icon after a delay.
        scope = MainScope()

        // The drawable is cast to GradientDrawable so it can be tinted with the primary background
        // color; the resource must be a shape drawable or the cast throws.
        findViewById<LinearLayout>(R.id.chat_options_menu_container)?.apply {
            background =
                ContextCompat.getDrawable(context, R.drawable.ujet_bottom_sheet_rounded_corner)
                    .also { drawable ->
                        (drawable as GradientDrawable).setColor(ujetStyle.primaryBackgroundColor)
                    }
        }
    }

    /**
     * Null when the layout has no end-chat button.
     */
    fun getEndChatButtonText(): CharSequence? = endChatButton?.text

    interface ChatMenuOptionsListener {
        fun onCloseClicked()

        fun onEndChatClicked()

        fun onDownloadTranscriptClicked()
    }

    /**
     * The viewType string selects the branch of handleKeyEvent that handles keys for this view; an
     * unknown string lets every key pass through.
     */
    fun setupKeyNavigation(view: View, viewType: String) {
        view.setOnKeyListener { v: View, keyCode: Int, event: KeyEvent ->
            handleKeyEvent(viewType, v, keyCode, event)
        }
    }

    /**
     * Every ACTION_DOWN on a known view type is reported as handled, including keys that are not
     * listed and moves with no visible target, so the framework does not act on them; ACTION_UP
     * and other actions return false. For example, D-pad down on close focuses the transcript row
     * if it is visible, else end chat if that is visible, else focus stays put.
     */
    private fun handleKeyEvent(viewType: String, v: View, keyCode: Int, event: KeyEvent): Boolean {
        return when (viewType) {
            TYPE_CLOSE_BUTTON -> {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_TAB -> {
                            if (downloadTranscriptContainer != null && downloadTranscriptContainer.visibility == View.VISIBLE) {
                                downloadTranscriptContainer.requestFocus()
                            } else if (endChatButton != null && endChatButton.visibility == View.VISIBLE) {
                                endChatButton.requestFocus()
                            } else {
                                return true
                            }
                        }
                        KeyEvent.KEYCODE_ENTER -> onCloseButtonClick()
                    }
                    true
                } else {
                    false
                }
            }
            TYPE_DOWNLOAD_TRANSCRIPT -> {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_TAB -> {
                            if (endChatButton != null && endChatButton.visibility == View.VISIBLE) {
                                endChatButton.requestFocus()
                            } else {
                                return true
                            }
                        }
                        // Up from the transcript row goes to close without checking its
                        // visibility, unlike the checks made on the other targets.
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            if (closeButton != null) {
                                closeButton.requestFocus()
                            } else {
                                return true
                            }
                        }
                        KeyEvent.KEYCODE_ENTER -> onDownloadTranscriptClick()
                    }
                    true
                } else {
                    false
                }
            }
            TYPE_END_CHAT_BUTTON -> {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        // Up from end chat prefers the transcript row when it is visible and
                        // otherwise goes to the close button.
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            if (downloadTranscriptContainer != null && downloadTranscriptContainer.visibility == View.VISIBLE) {
                                downloadTranscriptContainer.requestFocus()
                            } else if (closeButton != null) {
                                closeButton.requestFocus()
                            } else {
                                return true
                            }
                        }
                        KeyEvent.KEYCODE_ENTER -> onEndChatButtonClick()
                    }
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }

    private fun onCloseButtonClick() {
        listener.onCloseClicked()
    }

    /**
     * Shows the spinner and disables the row before notifying the listener, so the disabled row
     * ignores further clicks until the host calls updateDownloadButtonUI again.
     */
    private fun onDownloadTranscriptClick() {
        updateDownloadButtonUI(showProgressBar = true, showErrorIcon = false)
        listener.onDownloadTranscriptClicked()
    }

    /**
     * The progress bar follows showProgressBar directly. This method only shows the error icon,
     * when showErrorIcon is true, and a coroutine hides it again; passing false here does not hide
     * an icon that is already showing.
     */
    fun updateDownloadButtonUI(showProgressBar: Boolean, showErrorIcon: Boolean) {
        downloadTranscriptProgressBar?.setVisibility(
            whenTrue = VISIBLE,
            whenFalse = GONE,
            condition = showProgressBar
        )
        downloadTranscriptContainer?.isEnabled = showErrorIcon.not() && showProgressBar.not()
        if (showErrorIcon) {
            downloadTranscriptErrorIcon?.setVisibility(
                whenTrue = VISIBLE,
                whenFalse = GONE,
                condition = showErrorIcon
            )
            // After 2000 ms the icon is hidden and the row enabled again; each call with an error
            // starts its own timer, so back-to-back errors each schedule a hide.
            scope.launch {
                delay(2000L)
                downloadTranscriptErrorIcon?.setVisibility(
                    whenTrue = VISIBLE,
                    whenFalse = GONE,
                    condition = false
                )
                downloadTranscriptContainer?.isEnabled = true
            }
        }
        // Runs last and so decides the enabled state: the row is enabled whenever no spinner is
        // shown. For example, (false, true) leaves it enabled while the error icon shows, and
        // (true, false) leaves it disabled.
        downloadTranscriptContainer?.isEnabled = showProgressBar.not()
    }

    private fun onEndChatButtonClick() {
        listener.onEndChatClicked()
    }

    /**
     * Keys passed to setupKeyNavigation to select a branch in handleKeyEvent.
     */
    companion object {
        private const val TYPE_CLOSE_BUTTON = "closeButton"
        private const val TYPE_END_CHAT_BUTTON = "endChatButton"
        private const val TYPE_DOWNLOAD_TRANSCRIPT = "downloadTranscript"
    }
}
