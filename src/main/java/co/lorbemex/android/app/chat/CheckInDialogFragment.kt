/*
 * Shows a non-cancellable check-in dialog with a title, a message and one or two buttons, taken
 * from the fragment arguments or from restored state, and reports a button press to the parent
 * fragment manager as a fragment result. onCreate reads the values and dismisses at once when the
 * needed button labels are missing. onCreateDialog builds and styles the views while they are
 * hidden, then reveals them after a short delay each time the fragment resumes.
 * onSaveInstanceState writes back the same keys onCreate reads, so a recreated dialog keeps its
 * content.
 */
package co.lorbemex.android.app.chat

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import co.lorbemex.android.R
import co.lorbemex.android.app.common.BaseDialogFragment
import co.lorbemex.android.app.common.DialogBuilder
import co.lorbemex.android.app.common.DialogBuilderImpl
import co.lorbemex.android.common.util.DialogUtil
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.libs.materialcamera.util.Degrees
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetViewStyler

/**
 * Modal check-in dialog with one or two buttons. It cannot be cancelled
 * and swallows Back presses via [onBackPressed].
 */
class CheckInDialogFragment : BaseDialogFragment() {
    /**
     * Content fields, filled in onCreate and saved in onSaveInstanceState under the same bundle
     * keys.
     */
    private var title: String? = null
    private var message: String? = null
    private var firstButton: String? = null
    private var secondButton: String? = null
    private var showSingleButton: Boolean = false

    /**
     * Key under which a click result is published; when it is null, a click only dismisses the
     * dialog and sends no result.
     */
    private var requestKey: String? = null
    /**
     * Sent back as "request_code" in the result; it stays Int.MIN_VALUE when no code was supplied.
     */
    private var requestCode: Int = Int.MIN_VALUE

    /**
     * Kept in a field so the delayed reveal can reach the title after onCreateDialog has returned.
     */
    private var titleView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isCancelable = false

        // Saved state takes precedence over the original arguments, so values written in
        // onSaveInstanceState are the ones used after recreation.
        val args = savedInstanceState ?: arguments
        args?.let {
            title = it.getString("title", null)
            message = it.getString("message", null)
            firstButton = it.getString("first_button", null)
            secondButton = it.getString("second_button", null)
            requestKey = it.getString("args_request_key", null)
            requestCode = it.getInt("args_request_code", Int.MIN_VALUE)
            showSingleButton = it.getBoolean("show_single_button", false)
        }

        // A first label is always required, and a second one is needed unless single-button mode
        // is on. For example, a first label "OK" with no second label is dismissed here unless
        // show_single_button is true; in that case the dialog stays and only the first button is
        // shown.
        val hasRequiredButtons = !firstButton.isNullOrEmpty() &&
            (!secondButton.isNullOrEmpty() || showSingleButton)
        if (!hasRequiredButtons) {
            isCancelable = true
            dismissAllowingStateLoss()
            return
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: DialogBuilder = DialogBuilderImpl(this, ujetStyle)
            .setContentResId(R.layout.ujet_dialog_check_in)
            .setGravity(Gravity.CENTER)
            .setDialogHeight(ViewGroup.LayoutParams.WRAP_CONTENT)

        val dialog = builder
            .setCancelable(false)
            .build()

        // Lets the dialog window draw behind the system bars instead of being inset by them.
        dialog.window?.let { WindowCompat.setDecorFitsSystemWindows(it, false) }

        val titleTxt = dialog.findViewById<TextView>(R.id.title)
        UjetViewStyler.overrideTypeface(ujetStyle, titleTxt)
        UjetViewStyler.stylePrimaryText(ujetStyle, titleTxt)
        titleView = titleTxt

        val contentTxt = dialog.findViewById<TextView>(R.id.description)
        UjetViewStyler.overrideTypeface(ujetStyle, contentTxt)
        UjetViewStyler.styleSecondaryText(ujetStyle, contentTxt)
        // The message and both buttons start hidden; the coroutine below reveals the ones that
        // have content.
        contentTxt.visibility = View.GONE

        val firstBtn = dialog.findViewById<FancyButton>(R.id.first_button)
        firstBtn.setTextAllCaps(false)
        firstBtn.setText(firstButton)
        firstBtn.setOnClickListener {
            val result = bundleOf(
                "extras_first_button_clicked" to true,
                "request_code" to requestCode,
                "result_code" to Activity.RESULT_OK
            )
            // Only one of extras_first_button_clicked or extras_second_button_clicked is set,
            // which is how the receiver tells the two buttons apart; result_code is RESULT_OK for
            // both.
            requestKey?.let { key -> parentFragmentManager.setFragmentResult(key, result) }
            // Skips the dismissal when the fragment is already detached or is being removed, for
            // example after a second quick tap.
            if (isAdded && !isRemoving) {
                dismissAllowingStateLoss()
            }
        }
        UjetViewStyler.stylePrimaryButton(ujetStyle, firstBtn)
        firstBtn.visibility = View.GONE

        val secondBtn = dialog.findViewById<FancyButton>(R.id.second_button)
        secondBtn.setTextAllCaps(false)
        secondBtn.setText(secondButton)
        secondBtn.setOnClickListener {
            val result = bundleOf(
                "extras_second_button_clicked" to true,
                "request_code" to requestCode,
                "result_code" to Activity.RESULT_OK
            )
            requestKey?.let { key -> parentFragmentManager.setFragmentResult(key, result) }
            if (isAdded && !isRemoving) {
                dismissAllowingStateLoss()
            }
        }
        UjetViewStyler.styleInvertedButton(ujetStyle, secondBtn)
        secondBtn.setCustomTypeFace(ujetStyle.typeFace)
        secondBtn.visibility = View.GONE

        Logger.d("CheckInDialogFragment onCreateDialog completed")

        lifecycleScope.launch {
            // The block restarts each time the fragment reaches RESUMED and is cancelled when it
            // drops below that state, so the 50 ms wait and the reveal repeat after every resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                delay(50)
                titleView?.let { textView ->
                    if (title.isNullOrEmpty()) {
                        textView.visibility = View.GONE
                        val headerContainer = dialog.findViewById<ConstraintLayout>(R.id.header_container)
                        headerContainer?.visibility = View.GONE
                    } else {
                        textView.text = title
                        textView.visibility = View.VISIBLE
                        DialogUtil.setAlertDescription(title, textView)
                    }
                }

                contentTxt.let { textView ->
                    if (message.isNullOrEmpty()) {
                        textView.visibility = View.GONE
                    } else {
                        textView.text = message
                        textView.visibility = View.VISIBLE
                    }
                }

                firstBtn.visibility = View.VISIBLE
                // In single-button mode the second button stays hidden even when it has a label.
                if (!showSingleButton) {
                    secondBtn.visibility = View.VISIBLE
                }
                // Sends a focus event on the title once the content is visible, so accessibility
                // services move to the dialog.
                titleView?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            }
        }

        // In landscape, the root scroll view gets the dialog padding dimension as its left and
        // right margins.
        if (Degrees.isLandscape(Degrees.getOrientation(context))) {
            dialog.findViewById<ScrollView>(R.id.root_view)?.let { scrollView ->
                val marginParams = scrollView.layoutParams as ViewGroup.MarginLayoutParams
                marginParams.leftMargin = scrollView.resources
                    .getDimensionPixelSize(co.lorbemex.android.ui.UiResourceIds.dimen.ujet_dialog_padding)
                marginParams.rightMargin = scrollView.resources
                    .getDimensionPixelSize(co.lorbemex.android.ui.UiResourceIds.dimen.ujet_dialog_padding)
                scrollView.layoutParams = marginParams
            }
        }

        return dialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read in onCreate; otherwise a recreated dialog loses its
        // content and may fail the button check there and dismiss itself.
        outState.putString("title", title)
        outState.putString("message", message)
        outState.putString("first_button", firstButton)
        outState.putString("second_button", secondButton)
        outState.putBoolean("show_single_button", showSingleButton)
        outState.putString("args_request_key", requestKey)
        outState.putInt("args_request_code", requestCode)
    }

    /**
     * Swallows Back presses so the modal stays open.
     */
    override fun onBackPressed() {
        Logger.d("CheckInDialogFragment onBack swallowed (persistent modal, AC-04)")
    }

    companion object {
        const val DEFAULT_INT = 0
    }
}
