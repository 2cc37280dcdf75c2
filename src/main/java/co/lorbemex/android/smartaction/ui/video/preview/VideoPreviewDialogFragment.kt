/*
 * Shows the selected video's thumbnail in a non-cancelable dialog, with buttons to remove it, pick
 * again or send it for the video smart action. onCreate builds a VideoPreviewPresenter over the
 * current upload repository. onResume asks the presenter to load the selected video, and it
 * answers through showThumbnail or dismissView. Every button handler goes through the presenter,
 * so if onCreate found no activity and left it null, the buttons do nothing. Every exit through
 * dismissView also clears the smart action from the router; picking again only swaps dialogs.
 */
package co.lorbemex.android.smartaction.ui.video.preview

import android.app.Dialog
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import co.lorbemex.android.R
import co.lorbemex.android.app.common.BaseDialogFragment
import co.lorbemex.android.app.common.DialogBuilderImpl
import co.lorbemex.android.clean.presentation.psa.PsaPresenter
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.commons.util.ResizeTextAccessibilityUtil
import co.lorbemex.android.extensions.sizeDialogToScreen
import co.lorbemex.android.internal.UjetInternal
import co.lorbemex.android.libs.materialcamera.util.Degrees
import co.lorbemex.android.smartaction.helper.SmartActionResultsDelegate
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.smartaction.routers.SmartActionRouter
import co.lorbemex.android.smartaction.ui.video.source.VideoSourceDialogFragment
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.DesignUtil

/**
 * Renders a video preview inside of a dialog
 */
internal class VideoPreviewDialogFragment : BaseDialogFragment(), VideoPreviewContract.View {

    companion object {
    }

    private var sendButton: FancyButton? = null
    private var cancelButton: ImageButton? = null
    private var previewImage: ImageView? = null
    private var presenter: VideoPreviewPresenter? = null

    /**
     * Presenter calls reach the view only while the fragment is attached.
     */
    override fun isActive(): Boolean = isAdded

    /**
     * Swaps this dialog for the video source picker. dismissAllowingStateLoss avoids an exception
     * if state was already saved, and nothing happens once the fragment is detached.
     */
    override fun openVideoSource() {
        val dialog = VideoSourceDialogFragment()
        val manager = fragmentManager
        if (isAdded && manager != null) {
            dismissAllowingStateLoss()
            manager.beginTransaction().add(dialog, "VideoSourceDialogFragment")
                    .commit()
        }
    }

    /**
     * Removes the selected video from the PSA's attached media.
     */
    override fun onBackPressed() {
        // Abandons the video action: marks it complete, drops the attached videos and notifies
        // listeners before closing.
        presenter?.apply {
            with(SmartActionManager) {
                completeSmartAction("video")
                clearVideos()
                notifyResultCallbacks()
            }
            if (view.isActive) {
                view.dismissView()
            }
        }
    }

    override fun dismissView() {
        dismiss()
        // The dialog is dismissed first; the smart action is cleared only if the fragment is still
        // attached to an activity.
        val activity = activity ?: return
        SmartActionRouter.clearSmartAction(activity)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = DialogBuilderImpl(this, ujetStyle).apply {
            contentResId = R.layout.ujet_dialog_video_preview
            title = context.resources.getString(R.string.ujet_video_title)
            message = context.resources.getString(R.string.ujet_video_preview_description)
            // Height is the screen height minus the top margin: for example, 2000 px minus 48 px
            // gives 1952. Dividing by 1f and truncating keeps that value, and with no activity the
            // height is 0.
            dialogHeight = activity?.let {
                (DesignUtil.getDisplayMetrics(it).heightPixels
                        -
                        resources.getDimension(
                            co.lorbemex.android.ui.UiResourceIds.dimen.ujet_dialog_top_margin
                        ).toInt()).div(1f).toInt()
            } ?: 0
            titleResId = Gravity.CENTER
        }
        // Not cancelable, so outside touches do not close it and exits go through the buttons.
        val dialog = builder.setCancelable(false).sizeDialogToScreen(requireContext()).build()

        val dialogContent = dialog
        cancelButton = dialogContent.findViewById<ImageButton>(R.id.cancel_button)?.apply {
            contentDescription = getString(R.string.ujet_email_attachments_remove_alert_message)
            // With large accessibility text the top margin is dropped to make room.
            if (ResizeTextAccessibilityUtil.isLargeTextAccessibilityEnabled(context)) {
                val lp = layoutParams as ViewGroup.MarginLayoutParams
                lp.topMargin = 0
                layoutParams = lp
            }
            // Removing the video hides the thumbnail and turns the send button into a cancel
            // button.
            setOnClickListener {
                presenter?.apply {
                    clearVideos()
                    if (view.isActive) {
                        view.showThumbnail(null, null)
                        view.showCancelAction()
                    }
                }
            }
        }
        previewImage = dialogContent.findViewById(R.id.video_preview)
        dialogContent.findViewById<FancyButton>(R.id.select_again)?.also {
            UjetViewStyler.styleInvertedButton(ujetStyle, it)
        }!!.setOnClickListener {
            presenter?.apply {
                clearVideos()
                if (view.isActive) {
                    view.openVideoSource()
                }
            }
        }

        sendButton = dialogContent.findViewById<FancyButton>(R.id.send)?.also {
            UjetViewStyler.stylePrimaryButton(ujetStyle, it)
        }
        sendButton?.setOnClickListener {
            presenter?.apply {
                // Marks the chosen file Pending on the ticket and sends it as video media before
                // closing.
                uploadRepository?.attachFilesToTicket(listOf(selectedMedia), MediaFile.Status.Pending)
                SmartActionResultsDelegate.sendMedia(MediaFile.Type.Video, false, SmartActionManager.resultCallback as PsaPresenter?)
                if (view.isActive) {
                    view.dismissView()
                }
            }
        }
        // In landscape with large text, the container gets a 10 dp bottom margin.
        if (ResizeTextAccessibilityUtil.isLargeTextAccessibilityEnabled(dialog.context) && Degrees.isLandscape(Degrees.getOrientation(context))) {
            val relativeLayout = dialog.findViewById<RelativeLayout>(R.id.video_preview_container)
            val lp = relativeLayout!!.layoutParams as ViewGroup.MarginLayoutParams
            lp.bottomMargin = DesignUtil.dpToPx(relativeLayout!!.context, 10).toInt()
            relativeLayout.layoutParams = lp
        }
        return dialog
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on each resume, so returning from elsewhere refreshes the thumbnail, or closes
        // the dialog when no video remains.
        presenter?.loadSelectedVideo()

        // In landscape the cancel button moves from the parent's end onto the preview's end edge,
        // with no top or right margin.
        if (Degrees.isLandscape(Degrees.getOrientation(context))) {
            cancelButton?.also { button ->
                val lp = button.layoutParams as ViewGroup.MarginLayoutParams
                lp.topMargin = 0
                lp.rightMargin = 0
                button.layoutParams = lp

                var layoutParams = button.layoutParams
                val relativeLayoutParams = layoutParams as RelativeLayout.LayoutParams
                // Remove the parent end alignment rules
                relativeLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END)
                relativeLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                // Align the end with the preview
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_END, R.id.video_preview)
                button.layoutParams = layoutParams
            }

            // Fills the preview area, cropping the thumbnail's edges.
            previewImage?.scaleType = ImageView.ScaleType.CENTER_CROP
        }
    }

    override fun showThumbnail(
        thumbnailFilename: String?,
        contentDescription: String?
    ) {
        // A null or empty filename hides both the preview and the cancel button, which is how a
        // removed video is shown.
        if (thumbnailFilename.isNullOrEmpty()) {
            cancelButton?.visibility = View.GONE
            previewImage?.visibility = View.GONE
        } else {
            cancelButton?.visibility = View.VISIBLE
            previewImage?.visibility = View.VISIBLE
            previewImage?.contentDescription = contentDescription
            // Decodes the thumbnail from its file path.
            previewImage?.setImageDrawable(BitmapDrawable(resources, thumbnailFilename))
        }
    }

    override fun showCancelAction() {
        // Relabels the send button and rewires it to abandon the video action the same way
        // onBackPressed does.
        activity?.let { activity ->
            sendButton?.setText(activity.getString(R.string.ujet_common_cancel))
            sendButton?.setOnClickListener {
                presenter?.apply {
                    with(SmartActionManager) {
                        completeSmartAction("video")
                        clearVideos()
                        notifyResultCallbacks()
                    }
                    if (view.isActive) {
                        view.dismissView()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activity = activity
        // Without an activity the dialog is dismissed and the presenter stays null.
        if (activity == null) {
            dismiss()
            return
        }

        presenter = VideoPreviewPresenter(
            uploadRepository = UjetInternal.getCurrentUploadRepository(activity),
            view = this
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Releases the views once the fragment's view is gone; the handlers reach them only
        // through safe calls.
        sendButton = null
        cancelButton = null
        previewImage = null
    }
}
