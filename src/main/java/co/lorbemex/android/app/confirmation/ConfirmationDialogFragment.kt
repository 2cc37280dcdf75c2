/*
 * Shows a styled confirmation dialog and reports the user's choice as a fragment result through
 * the parent fragment manager. The factory methods pack the texts, the request key and code, and
 * the single-button and icon flags into the arguments. onCreate reads them back into fields and
 * dismisses at once when the button text it needs is missing. onCreateDialog builds the dialog
 * with the optional views hidden, then, each time the fragment resumes, waits 50 ms before filling
 * in the title and message and revealing the buttons and icon. Each click handler posts a result
 * bundle under the request key and then dismisses.
 */
package co.lorbemex.android.app.confirmation

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import co.lorbemex.android.R
import co.lorbemex.android.app.common.BaseDialogFragment
import co.lorbemex.android.app.common.DialogBuilderImpl
import co.lorbemex.android.common.util.DialogUtil
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.libs.materialcamera.util.Degrees
import co.lorbemex.android.ui.UiResourceIds
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetViewStyler

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Dialog with a title, a message and one or two buttons; the clicked button is reported as a fragment result.
internal class ConfirmationDialogFragment : BaseDialogFragment() {

    private var title: String? = null
    private var message: String? = null
    private var firstButtonText: String? = null
    private var secondButtonText: String? = null
    private var requestKey: String? = null
    /**
     * Sentinel for an absent request code; onCreate uses the same value as its default, so an
     * argument bundle without a code leaves it unchanged.
     */
    private var requestCode = Integer.MIN_VALUE
    private var titleView: TextView? = null
    /**
     * Nullable so that missing arguments leave it null; the checks below compare with == false or
     * == true, so null neither shows the second button nor the icon.
     */
    private var showSingleButton: Boolean? = null
    private var showIcon: Boolean? = null

    /**
     * Reached from the close button through onCancelButtonClick; reports result_code 0 (the value
     * of Activity.RESULT_CANCELED) with the request code and no button key.
     */
    override fun onCancelled() {
        val bundle = bundleOf("request_code" to requestCode, "result_code" to resultCanceled)
        // Without a request key nothing is delivered, but the dialog is still dismissed.
        requestKey?.let {
            parentFragmentManager.setFragmentResult(it, bundle)
        }

        // Skips dismiss when the fragment is not attached or is already being removed, for example
        // after an earlier click has dismissed it.
        if (isAdded && !isRemoving) {
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            title = it.getString(ARGS_TITLE, null)
            message = it.getString(ARGS_MESSAGE, null)
            firstButtonText = it.getString(ARGS_FIRST_BUTTON_TEXT, null)
            secondButtonText = it.getString(ARGS_SECOND_BUTTON_TEXT, null)
            // No default here, so a missing key yields null and every later result is silently
            // dropped.
            requestKey = it.getString(ARGS_REQUEST_KEY)
            requestCode = it.getInt(ARGS_REQUEST_CODE, Int.MIN_VALUE)
            showIcon = it.getBoolean(ARGS_SHOW_ICON, false)
            showSingleButton = it.getBoolean(ARGS_SHOW_SINGLE_BUTTON, false)
        }

        // && binds tighter than ||: dismiss when the first text is empty, or when the second text
        // is empty and two buttons are expected. A single-button instance has no second text but
        // showSingleButton is true, so it stays.
        if (firstButtonText.isNullOrEmpty() || secondButtonText.isNullOrEmpty() && showSingleButton == false) {
            if (isAdded && !isRemoving) {
                dismiss()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = DialogBuilderImpl(this, ujetStyle)
            .setContentResId(R.layout.ujet_dialog_alert_confirmation)
            .setGravity(Gravity.CENTER)
            .setDialogHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
            .setCancelable(false)

        val dialog = builder.build()
        // Lets the dialog window lay out behind the system bars instead of being inset by them.
        dialog.window?.let { WindowCompat.setDecorFitsSystemWindows(it, false) }

        val titleView = dialog.findViewById<TextView>(R.id.title).apply {
            UjetViewStyler.overrideTypeface(ujetStyle, this)
            UjetViewStyler.stylePrimaryText(ujetStyle, this)
        }
        // Kept in a field so the resumed coroutine below reads the view through the fragment
        // rather than capturing the local.
        this.titleView = titleView

        val dividerLine = dialog.findViewById<LinearLayout>(R.id.divider_line).apply {
            setBackgroundColor(ujetStyle.dividerBackgroundColor)
        }

        val descriptionView = dialog.findViewById<TextView>(R.id.description).apply {
            UjetViewStyler.overrideTypeface(ujetStyle, this)
            UjetViewStyler.styleSecondaryText(ujetStyle, this)
            // Every optional view starts hidden and is only revealed in the coroutine, so nothing
            // half-filled is drawn before the delay ends.
            visibility = View.GONE
        }

        dialog.findViewById<ImageButton>(R.id.cancel_button).apply {
            setOnClickListener(::onCancelButtonClick)
            visibility = View.GONE
        }

        dialog.findViewById<FancyButton>(R.id.first_button).apply {
            text = firstButtonText
            setOnClickListener(::onFirstButtonClick)
            UjetViewStyler.stylePrimaryButton(ujetStyle, this)
            visibility = View.GONE
        }

        val secondButtonView = dialog.findViewById<FancyButton>(R.id.second_button).apply {
            text = secondButtonText
            setOnClickListener(::onSecondButtonClick)
            UjetViewStyler.styleInvertedButton(ujetStyle, this)
            setCustomTypeFace(ujetStyle.typeFace)
            visibility = View.GONE
        }
        
        val imageView = dialog.findViewById<ImageView>(R.id.error_icon)
            imageView.visibility = View.GONE
        Logger.d("ConfirmationDialogFragment onCreateDialog completed")

        lifecycleScope.launch {
            // The block restarts each time the fragment reaches RESUMED and is cancelled when it
            // drops below, so visibility and the accessibility focus are reapplied on every
            // resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                delay(50)
                    val titleView = this@ConfirmationDialogFragment.titleView
                    if (titleView != null) {
                        if (!title.isNullOrEmpty()) {
                            titleView.text = title
                            titleView.visibility = View.VISIBLE
                            DialogUtil.setAlertDescription(title, titleView)
                        } else {
                            titleView.visibility = View.GONE
                            // The header container is looked up as nullable, so a layout without
                            // it only hides the title.
                            dialog.findViewById<ConstraintLayout?>(R.id.header_container)?.visibility =
                                View.GONE
                            // Remove header when no title text has been found.
                            dividerLine.setBackgroundColor(Color.TRANSPARENT)
                            val marginParams =
                                dividerLine.layoutParams as ViewGroup.MarginLayoutParams
                            marginParams.topMargin = 0
                            // Reassigning the params is what makes the zeroed top margin take
                            // effect on the next layout.
                            dividerLine.layoutParams = marginParams
                        }
                    }

                    if (!message.isNullOrEmpty()) {
                        descriptionView.text = message
                        descriptionView.visibility = View.VISIBLE
                    } else {
                        descriptionView.visibility = View.GONE
                    }

                    dialog.findViewById<ImageButton>(R.id.cancel_button).visibility =
                        View.VISIBLE
                    dialog.findViewById<FancyButton>(R.id.first_button).visibility =
                        View.VISIBLE

                    // True only for the two-button factory: its arguments lack the flag, so
                    // getBoolean returns false.
                    if (showSingleButton == false) {
                        secondButtonView.visibility = View.VISIBLE
                    }

                    // Only newSingleButtonInstance sets this flag, so the error icon appears only
                    // with a single button.
                    if (showIcon == true) {
                        imageView.visibility = View.VISIBLE
                    }
                    // Moves accessibility focus to the title, when one exists, once the contents
                    // are visible.
                    this@ConfirmationDialogFragment.titleView?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            }
        }

        // In landscape, use the dialog padding as side margins.
        if (Degrees.isLandscape(Degrees.getOrientation(context))) {
            // Uses a safe call, so a layout without root_view keeps its default margins.
            dialog.findViewById<ScrollView>(R.id.root_view)?.let {
                val layoutParams = it.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.leftMargin = it.resources.getDimensionPixelSize(UiResourceIds.dimen.ujet_dialog_padding)
                layoutParams.rightMargin = it.resources.getDimensionPixelSize(UiResourceIds.dimen.ujet_dialog_padding)
                it.layoutParams = layoutParams
            }
        }
        return dialog
    }


    private fun onCancelButtonClick(view: View) {
        onCancelled()
    }

    /**
     * The first and second handlers differ only in the boolean key, which lets the receiver tell
     * the buttons apart, since both send RESULT_OK with the same request code.
     */
    private fun onFirstButtonClick(view: View) {
        val bundle = bundleOf(
            "extras_first_button_clicked" to true,
            "request_code" to requestCode,
            "result_code" to Activity.RESULT_OK
        )
        requestKey?.let {
            parentFragmentManager.setFragmentResult(it, bundle)
        }

        if (isAdded && !isRemoving) {
            dismiss()
        }
    }

    private fun onSecondButtonClick(view: View) {
        val bundle = bundleOf(
            "extras_second_button_clicked" to true,
            "request_code" to requestCode,
            "result_code" to Activity.RESULT_OK
        )
        requestKey?.let {
            parentFragmentManager.setFragmentResult(it, bundle)
        }

        if (isAdded && !isRemoving) {
            dismiss()
        }
    }

    companion object {

        private const val resultCanceled = 0

        private const val ARGS_TITLE = "title"
        private const val ARGS_MESSAGE = "message"
        private const val ARGS_FIRST_BUTTON_TEXT = "first_button"
        private const val ARGS_SECOND_BUTTON_TEXT = "second_button"
        private const val ARGS_SHOW_SINGLE_BUTTON = "show_single_button"
        private const val ARGS_SHOW_ICON = "show_icon"
        private const val ARGS_REQUEST_KEY = "args_request_key"
        private const val ARGS_REQUEST_CODE = "args_request_code"

        /**
         * Leaves out the single-button and icon flags, which then read as false: two buttons and
         * no icon. Both button texts must be non-empty or onCreate dismisses.
         */
        fun newInstance(
            requestKey: String,
            requestCode: Int,
            title: String?,
            message: String?,
            firstButtonText: String,
            secondButtonText: String
        ): ConfirmationDialogFragment {
            return ConfirmationDialogFragment().apply {
                arguments = bundleOf(
                    ARGS_TITLE to title,
                    ARGS_MESSAGE to message,
                    ARGS_FIRST_BUTTON_TEXT to firstButtonText,
                    ARGS_SECOND_BUTTON_TEXT to secondButtonText,
                    ARGS_REQUEST_KEY to requestKey,
                    ARGS_REQUEST_CODE to requestCode
                )
            }
        }

        /**
         * Sets both flags, so only the first button and the icon are shown, and no second text is
         * needed.
         */
        fun newSingleButtonInstance(
            title: String?,
            message: String?,
            firstButtonText: String,
            requestKey: String,
            requestCode: Int
        ): ConfirmationDialogFragment {
            return ConfirmationDialogFragment().apply {
                arguments = bundleOf(
                    ARGS_TITLE to title,
                    ARGS_MESSAGE to message,
                    ARGS_FIRST_BUTTON_TEXT to firstButtonText,
                    ARGS_SHOW_SINGLE_BUTTON to true,
                    ARGS_SHOW_ICON to true,
                    ARGS_REQUEST_KEY to requestKey,
                    ARGS_REQUEST_CODE to requestCode
                )
            }
        }
    }
}
