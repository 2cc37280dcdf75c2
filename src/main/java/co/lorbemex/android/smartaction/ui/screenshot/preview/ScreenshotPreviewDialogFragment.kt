/*
 * Hosts the screenshot preview dialog and forwards its lifecycle to ScreenshotPreviewPresenter.
 * onCreate builds the presenter with the current upload repository, onResume starts or restores
 * capture, and onDestroy unregisters the media results listener. Retake finishes the host activity
 * and schedules a return. Send saves the captured bitmap as a temp image and hands it to the
 * upload repository, or notifies the media results listener when it does not save it. The view
 * methods give the presenter the preview ImageView and the sibling fragments in the parent
 * manager.
 */
package co.lorbemex.android.smartaction.ui.screenshot.preview

import android.app.Dialog
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.ImageView
import androidx.fragment.app.Fragment
import co.lorbemex.android.R
import co.lorbemex.android.app.call.inappivr.incall.InAppIvrCallDialogFragment
import co.lorbemex.android.app.call.incall.InCallFragment
import co.lorbemex.android.app.call.scheduled.call.ScheduledCallDialogFragment
import co.lorbemex.android.app.chat.ChatFragment
import co.lorbemex.android.app.common.BaseDialogFragment
import co.lorbemex.android.app.common.DialogBuilderImpl
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.commons.util.FileUtil
import co.lorbemex.android.data.repository.UploadRepository
import co.lorbemex.android.extensions.sizeDialogToScreen
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.internal.UjetInternal
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.DesignUtil

/**
 * Capture, send and discard screen image action
 */
internal class ScreenshotPreviewDialogFragment : BaseDialogFragment(), ScreenshotPreviewContract.View {

    companion object {

        /**
         * Finishes the host only while the fragment is added, but always schedules the delayed
         * return.
         */
        private fun onRetakeClicked(dialog: ScreenshotPreviewDialogFragment, v: android.view.View) = dialog.presenter?.run {
            if (view.isActive) {
                view.finishHost()
            }

            // Return to UJET after 1 second
            SmartActionManager.delayReturnToUjet()
        }

        /**
         * Uses the presenter's sendInProgress flag so a second tap is ignored. The flag is set
         * before the checks below, so even an early return leaves later taps ignored.
         */
        private fun onSendClicked(dialog: ScreenshotPreviewDialogFragment, v: android.view.View) = dialog.presenter?.run {
            // Already sent a screenshot
            if (sendInProgress) {
                Logger.debug("Already sent a screenshot")
                return@run
            }

            sendInProgress = true

            val photo = screenshot
            // With no captured bitmap, the smart action is completed and release dismisses the
            // preview.
            if (photo == null) {
                Logger.warning("Can't send empty screenshot")
                SmartActionManager.completeSmartAction("photo")
                release()

                return@run
            }

            // A null repository returns here without sending, completing or notifying.
            if (uploadRepository == null) {
                return@run
            }

            val lastStatus = listOf(MediaFile.Status.Selected, MediaFile.Status.Pending)
            val type = MediaFile.Type.Photo

            uploadRepository.apply {
                loadFromPrefs()
                // Counts Selected or Pending photo entries, and a new image is saved only when
                // there are fewer than 4. For example, 3 entries gives 3 < 4 and saves; 4 falls
                // through to the notify call.
                if (4 > filterByStatusesAndType(lastStatus, type).size) {
                    // The new id names the temp file through the photo filename prefix and is
                    // passed with the path to generateThumbnail.
                    val mediaId = nextId()
                    val path = FileUtil.saveTempImage(
                        v.context.cacheDir,
                        UploadRepository.getPhotoFilenamePrefix(mediaId),
                        photo
                    )
                    // A null path from saveTempImage falls through to the notify call, as the
                    // full-quota case does.
                    if (path != null) {
                        // Stored with type Screenshot, which is the type that
                        // onMediaResultsReady filters on.
                        generateThumbnail(path, null, mediaId, MediaFile.Type.Screenshot, 1, false)
                        return@run
                    }
                }

                // Notifies whatever listener SmartActionManager holds, which resumeCapture sets to
                // this dialog's presenter.
                SmartActionManager.notifyMediaResultsListener()
            }
        }

    }

    /**
     * Stays null if onCreate found no context; every use goes through ?. and then does nothing.
     */
    private var presenter: ScreenshotPreviewPresenter? = null

    override fun isActive(): Boolean = isAdded
    /**
     * Set in onCreateDialog and cleared in onDestroyView, so the presenter's show and visibility
     * calls do nothing while no view exists.
     */
    private var previewImage: ImageView? = null

    /**
     * An outside cancel completes the photo smart action and releases the presenter, which
     * dismisses the preview and recycles the bitmap.
     */
    override fun onCancelled() {
        presenter?.run {
            SmartActionManager.completeSmartAction("photo")
            release()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = context ?: return
        presenter = ScreenshotPreviewPresenter(UjetInternal.getCurrentUploadRepository(ctx), this)
    }

    override fun onResume() {
        super.onResume()

        // On each resume this either shows the held screenshot again or starts a new capture, so
        // coming back while a bitmap is held does not capture again.
        presenter?.resumeCapture()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        previewImage = null
    }

    override fun onDestroy() {
        // resumeCapture registers the presenter as SmartActionManager.mediaResultsListener;
        // clearing it here stops the manager from calling a presenter whose fragment is gone.
        if (presenter != null) {
            // Be sure to clean up
            SmartActionManager.mediaResultsListener = null
        }

        super.onDestroy()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = DialogBuilderImpl(this, ujetStyle)
        dialogBuilder.apply {
            contentResId = R.layout.ujet_dialog_screenshot_preview
            title = context.resources.getString(R.string.ujet_screenshot_title)
            message = context.resources.getString(R.string.ujet_screenshot_preview_description)

            val activity = this@ScreenshotPreviewDialogFragment.activity
            // The height is the screen height minus the top-margin dimension, for example 2000 px
            // minus 48 px gives 1952. With no activity it is 0.
            dialogHeight = if (activity == null) {
                0
            } else {
                ((DesignUtil.getDisplayMetrics(activity).heightPixels -
                        this@ScreenshotPreviewDialogFragment.resources
                            .getDimension(co.lorbemex.android.ui.UiResourceIds.dimen.ujet_dialog_top_margin).toInt()) /
                        1.0f).toInt()
            }

            titleResId = 17
        }

        val dialog = dialogBuilder.setCancelable(false).sizeDialogToScreen(requireContext()).build()

        val retakeButton: FancyButton? = dialog.findViewById(R.id.retake)
        retakeButton?.let { UjetViewStyler.styleInvertedButton(ujetStyle, it) }
        // The !! requires the retake and send buttons to exist in the layout; if one is missing,
        // this throws NullPointerException.
        retakeButton!!.setOnClickListener { onRetakeClicked(this, it) }

        val sendButton: FancyButton? = dialog.findViewById(R.id.send)
        sendButton?.let { UjetViewStyler.stylePrimaryButton(ujetStyle, it) }
        sendButton!!.setOnClickListener { onSendClicked(this, it) }

        previewImage = dialog.findViewById(R.id.screenshot)

        return dialog
    }

    override fun showBitmap(bitmap: Bitmap) {
        previewImage?.setImageBitmap(bitmap)
    }

    override fun setPreviewVisible(visible: Boolean) {
        previewImage?.run {
            // INVISIBLE rather than GONE keeps the image's space in the layout, so the dialog does
            // not resize when the capture arrives.
            visibility = if (visible) android.view.View.VISIBLE else android.view.View.INVISIBLE
        }
    }

    /**
     * Returns the first fragment in the parent manager that is an InCallFragment, ChatFragment,
     * InAppIvrCallDialogFragment or ScheduledCallDialogFragment. The presenter captures that
     * fragment's activity and falls back to findTopFragment when none matches.
     */
    override fun findCallFragment(): Fragment? {
        return parentFragmentManager.fragments.firstOrNull {
            it is InCallFragment ||
                it is ChatFragment ||
                it is InAppIvrCallDialogFragment ||
                it is ScheduledCallDialogFragment
        }
    }

    /**
     * Returns the last entry of the parent manager's fragment list, or null when the list is
     * empty.
     */
    override fun findTopFragment(): Fragment? {
        val fragments = parentFragmentManager.fragments
        return if (fragments.isEmpty()) {
            null
        } else {
            fragments[fragments.size - 1]
        }
    }

    override fun finishHost() {
        activity?.finish()
    }

    /**
     * After dismissing, clears the ongoing smart action through the injected LocalRepository; that
     * step is skipped when no activity is attached.
     */
    override fun dismissPreview() {
        dismiss()

        activity?.applicationContext?.let {
            val localRepository = Injection.provideLocalRepository(it)
            localRepository.clearOngoingSmartAction()
        }
    }

}
