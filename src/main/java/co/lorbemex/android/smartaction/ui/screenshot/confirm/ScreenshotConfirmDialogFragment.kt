/*
 * Shows a non-cancelable dialog with two styled buttons and sends their clicks through static
 * handlers, which reach the fragment through the presenter's view reference. The take-screenshot
 * handler acquires a screenshot-preview push event, dismisses while keeping the ongoing smart
 * action, finishes the host activity and schedules a delayed return. The cancel handler, like
 * onCancelled, completes the photo smart action and dismisses while clearing the ongoing smart
 * action. Every handler checks view.isActive, which is isAdded, before calling back into the
 * fragment.
 */
package co.lorbemex.android.smartaction.ui.screenshot.confirm

import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import co.lorbemex.android.R
import co.lorbemex.android.app.common.BaseDialogFragment
import co.lorbemex.android.app.common.DialogBuilderImpl
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.extensions.sizeDialogToScreen
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.smartaction.data.SmartActionType
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetViewStyler

internal class ScreenshotConfirmDialogFragment : BaseDialogFragment(), ScreenshotConfirmContract.View {

    companion object {

        /**
         * Acquires the preview push event first. Then, only while the fragment is added, it
         * dismisses with confirmed=false, which keeps the ongoing smart action, and finishes the
         * host activity. The delayed return is scheduled in either case.
         */
        fun onTakeScreenshotClicked(dialog: ScreenshotConfirmDialogFragment, v: android.view.View) {
            dialog.presenter?.run {
                SmartActionManager.acquirePushEvent(SmartActionType.SCREENSHOT_PREVIEW)

                if (view.isActive) {
                    view.onConfirmResult(false)
                    view.finishHost()
                }

                SmartActionManager.delayReturnToUjet()
            }
        }

        /**
         * Completes the photo smart action, then, while the fragment is added, dismisses with
         * confirmed=true, which also clears the ongoing smart action; with no presenter the whole
         * expression is null and nothing happens.
         */
        fun onCancelClicked(dialog: ScreenshotConfirmDialogFragment, v: android.view.View) = dialog.presenter?.run {
            SmartActionManager.completeSmartAction("photo")

            if (view.isActive) {
                view.onConfirmResult(true)
            }
        }

    }

    /**
     * Created in onCreate; while null, every handler's ?. call does nothing.
     */
    private var presenter: ScreenshotConfirmPresenter? = null

    /**
     * The handlers check this before calling back, so a detached fragment is never dismissed or
     * asked to finish its host.
     */
    override fun isActive(): Boolean = isAdded

    /**
     * An outside cancel takes the same path as the cancel button: it completes the photo smart
     * action and clears the ongoing one.
     */
    override fun onCancelled() {
        presenter?.run {
            SmartActionManager.completeSmartAction("photo")

            if (view.isActive) {
                view.onConfirmResult(true)
            }
        }
    }

    /**
     * Always dismisses; only a confirmed result clears the ongoing smart action in
     * LocalRepository, and that step is skipped when the fragment has no activity.
     */
    override fun onConfirmResult(confirmed: Boolean) {
        dismiss()

        if (confirmed) {
            activity?.applicationContext?.let {
                val localRepository = LocalRepository.getInstance(it, Configuration.getInstance())
                localRepository.clearOngoingSmartAction()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = DialogBuilderImpl(this, ujetStyle)
        dialogBuilder.apply {
            contentResId = R.layout.ujet_dialog_screenshot_confirm_full
            title = context.resources.getString(R.string.ujet_screenshot_title)
            message = context.resources.getString(R.string.ujet_screenshot_description)
            dialogHeight = LinearLayout.LayoutParams.WRAP_CONTENT
            titleResId = 17
        }

        // Not cancelable, so the dialog closes only through the buttons or onCancelled.
        val dialog = dialogBuilder.setCancelable(false).sizeDialogToScreen(requireContext()).build()

        val icon = dialog.findViewById<ImageView>(R.id.icon)
        icon.setColorFilter(ujetStyle.colorPrimary)

        val takeScreenshotButton = dialog.findViewById<FancyButton>(R.id.take_screenshot_button)
        takeScreenshotButton?.let { UjetViewStyler.stylePrimaryButton(ujetStyle, it) }
        takeScreenshotButton.setOnClickListener {
            onTakeScreenshotClicked(this, it)
        }

        val cancelButton = dialog.findViewById<FancyButton>(R.id.cancel_button)
        cancelButton?.let { UjetViewStyler.styleInvertedButton(ujetStyle, it) }
        cancelButton.setOnClickListener { onCancelClicked(this, it) }

        // Match the cancel button's height to the take screenshot button once laid out
        cancelButton?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed on the first callback, so the height is copied once, after layout has
                // measured the take-screenshot button; later layouts keep that value.
                cancelButton.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val layoutParams = cancelButton.layoutParams as ViewGroup.LayoutParams
                layoutParams.height = takeScreenshotButton.height
                cancelButton.layoutParams = layoutParams
            }
        })

        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        presenter = ScreenshotConfirmPresenter(this)
    }

    /**
     * Does nothing if the fragment is no longer attached to an activity.
     */
    override fun finishHost() {
        activity?.finish()
    }

}
