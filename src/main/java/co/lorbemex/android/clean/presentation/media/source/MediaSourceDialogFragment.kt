/*
 * Runs the attachment chooser: three buttons start the camera for a photo, the camera for a video
 * or a content picker, and their results come back through onActivityResult, where each item is
 * handed to MediaSourcePresenter as a file path. The presenter is built in onCreate, set as the
 * smart action manager's media results listener on each resume and removed on destroy. When it is
 * finished or dismissed, the dialog posts a fragment result to its parent under the request key;
 * onDismiss posts it only if finishSelection has not already run.
 */
package co.lorbemex.android.clean.presentation.media.source

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import co.lorbemex.android.R
import co.lorbemex.android.app.common.BaseDialogFragment
import co.lorbemex.android.app.common.DialogBuilderImpl
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.common.util.PermissionUtil
import co.lorbemex.android.commons.util.FileUtil
import co.lorbemex.android.commons.util.IOUtil
import co.lorbemex.android.extensions.sizeDialogToScreen
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.libs.materialcamera.MaterialCamera
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetViewStyler
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Lets the user attach photos and videos to an email: taken with the camera or picked from the
 * library. It is opened with "args_request_key" and "args_request_code", and when it closes it
 * reports RESULT_OK under that key, so the email screen reads the attachments again.
 */
class MediaSourceDialogFragment : BaseDialogFragment(), MediaSourceContract.View {

    /**
     * Stays null when onCreate finds no context; every entry point that needs it returns early on
     * null.
     */
    var presenter: MediaSourcePresenter? = null

    private var requestKey: String? = null
    /**
     * Echoed back as "request_code" in the fragment result; it is 0 when the argument is missing,
     * since getInt defaults to 0.
     */
    private var requestCode = 0

    /**
     * Set once the result is reported, so closing the dialog afterwards does not report it again.
     */
    private var selectionReported = false

    private var descriptionView: TextView? = null

    /**
     * The presenter checks this before touching the view; it is true only while the fragment is
     * attached.
     */
    override fun isActive(): Boolean = isAdded

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestKey = arguments?.getString(ARGS_REQUEST_KEY)
        requestCode = arguments?.getInt(ARGS_REQUEST_CODE) ?: 0

        // Without a context there is no presenter, and the buttons do nothing.
        val context = context ?: return
        // The saved pending count is 0 on a first start; the language chooser use case is built
        // new for each dialog.
        presenter = MediaSourcePresenter(
            Injection.provideUploadRepository(context),
            this,
            Injection.provideUseCaseHandler(),
            ChooseLanguage(Injection.provideLanguageChooser(context)),
            savedInstanceState?.getInt(STATE_PENDING_COUNT) ?: 0
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Photos still being converted keep the dialog open after it is recreated.
        presenter?.let { outState.putInt(STATE_PENDING_COUNT, it.pendingCount) }
        super.onSaveInstanceState(outState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The views are looked up on the built dialog, so each lookup below may return null, and
        // then its styling and click listener are skipped.
        val dialog = DialogBuilderImpl(this, ujetStyle)
            .setContentResId(R.layout.ujet_dialog_media_source)
            .setTitle(getString(R.string.ujet_email_attachments_title))
            .setDialogHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
            .setGravity(Gravity.CENTER)
            .sizeDialogToScreen(requireContext())
            .build()

        // Kept for showMediaSources; when the layout has no description view, the text updates are
        // skipped.
        descriptionView = dialog.findViewById<TextView>(R.id.description)?.apply {
            UjetViewStyler.overrideTypeface(ujetStyle, this)
            UjetViewStyler.styleSecondaryText(ujetStyle, this)
        }

        dialog.findViewById<FancyButton>(R.id.take_photo)?.apply {
            UjetViewStyler.stylePrimaryButton(ujetStyle, this)
            setOnClickListener { takePhoto() }
        }
        dialog.findViewById<FancyButton>(R.id.take_video)?.apply {
            UjetViewStyler.stylePrimaryButton(ujetStyle, this)
            setOnClickListener { recordVideo() }
        }
        dialog.findViewById<FancyButton>(R.id.select_library)?.apply {
            UjetViewStyler.stylePrimaryButton(ujetStyle, this)
            setOnClickListener { openLibrary() }
        }
        return dialog
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, also after returning from the camera or the library, so the
        // presenter hears about the photos converted meanwhile.
        presenter?.registerResultsListener()
    }

    override fun onDestroy() {
        // Conversions finishing later must not reach a destroyed dialog.
        if (SmartActionManager.mediaResultsListener === presenter) {
            // Compared by identity, so a listener already replaced by another presenter is left in
            // place.
            SmartActionManager.mediaResultsListener = null
        }
        super.onDestroy()
    }

    /**
     * Shows how much room is left for attachments.
     */
    override fun showMediaSources() {
        val presenter = presenter ?: return
        // The remaining megabytes, as Double.toString writes them (7.5 becomes "7.5"), fill the
        // string's placeholder, and " MB" is appended.
        descriptionView?.text = getString(R.string.ujet_email_attachments_remaining_description)
            .format(presenter.getPendingSizeInMB().toString()) + " MB"
    }

    override fun finishSelection() {
        // Set before the key check, so even without a request key onDismiss does not call this
        // again.
        selectionReported = true
        val requestKey = requestKey ?: return
        // parentFragmentManager throws when the fragment is not attached, so the result is skipped
        // then.
        if (isAdded) {
            parentFragmentManager.setFragmentResult(
                requestKey,
                bundleOf("request_code" to requestCode, "result_code" to Activity.RESULT_OK)
            )
        }
    }

    /**
     * However the dialog closes (all photos added, cancelled), the email screen is told, since
     * attachments may have been added before.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // A cancel with nothing chosen still posts RESULT_OK, and the email screen rereads
        // whatever it has.
        if (!selectionReported) {
            finishSelection()
        }
    }

    private fun takePhoto() {
        val activity = activity ?: return
        if (!PermissionUtil.hasCameraPermission(activity)) {
            // Without permission the tap only asks for it and starts nothing.
            PermissionUtil.requestCameraPermission(this)
            return
        }
        // The photo comes back in onActivityResult under TAKE_PHOTO_REQUEST_CODE.
        MaterialCamera(this).apply {
            stillShot = true
            autoSubmit(true)
        }.start(TAKE_PHOTO_REQUEST_CODE)
    }

    private fun recordVideo() {
        val activity = activity ?: return
        if (!PermissionUtil.hasCameraAndMicPermissions(activity)) {
            PermissionUtil.requestAudioAndCameraPermissions(this)
            return
        }
        MaterialCamera(this).apply {
            stillShot = false
            // Recording stops at the room left for attachments, if there is any.
            val roomLeft = ((presenter?.getPendingSizeInMB() ?: 0.0) * 1000000).toLong()
            if (roomLeft > 0) {
                maxAllowedFileSize = roomLeft
            }
            autoSubmit(true)
        }.start(RECORD_VIDEO_REQUEST_CODE)
    }

    private fun openLibrary() {
        val activity = activity ?: return
        // The wildcard type together with EXTRA_MIME_TYPES narrows the picker to images and
        // videos; allowing several items means the result may come as clipData.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        // Checking for a handler first avoids ActivityNotFoundException when no app can pick
        // content.
        if (intent.resolveActivity(activity.packageManager) != null) {
            startActivityForResult(intent, PICK_MEDIA_REQUEST_CODE)
        } else {
            Logger.w("No apps are available for getting a photo or a video")
            Toast.makeText(activity, "No apps are available for getting a photo or a video", Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val presenter = presenter ?: return
        // Cancelled or failed results end here; a camera error message is logged when the intent
        // carries one.
        if (resultCode != Activity.RESULT_OK || data == null) {
            data?.getStringExtra(MaterialCamera.ERROR_EXTRA)?.let { Logger.w("Camera failed: %s", it) }
            return
        }

        when (requestCode) {
            TAKE_PHOTO_REQUEST_CODE -> {
                val uri = data.data ?: return
                val path = uri.path ?: return
                // For a photo, the path of the returned uri serves as the file tag.
                presenter.uploadMedia(uri, path)
            }
            RECORD_VIDEO_REQUEST_CODE -> {
                val path = data.data?.path ?: return
                // The recorded file's size in bytes goes to the presenter. A true answer adds it
                // by path, and a false one shows the size error and leaves the file in place.
                if (presenter.exceedsPendingSize(File(path).length())) {
                    presenter.uploadFromPath(path)
                } else {
                    showSizeLimitError()
                }
            }
            PICK_MEDIA_REQUEST_CODE -> {
                val uris = ArrayList<Uri>()
                val clipData = data.clipData
                // A multiple selection arrives as clipData and a single one as data.data. Items
                // without a uri are skipped.
                if (clipData != null) {
                    for (i in 0 until clipData.itemCount) {
                        clipData.getItemAt(i).uri?.let { uris.add(it) }
                    }
                } else {
                    data.data?.let { uris.add(it) }
                }
                for (uri in uris) {
                    // The type comes from the content resolver, and an unknown type counts as a
                    // photo.
                    val isVideo = activity?.contentResolver?.getType(uri)?.startsWith("video") == true
                    // An item that cannot be copied is skipped, and the rest are still processed.
                    val file = copyToTempFile(uri, isVideo) ?: continue
                    // Photos are scaled down when added, so only videos are checked against the
                    // room left.
                    if (!isVideo || presenter.exceedsPendingSize(file.length())) {
                        presenter.uploadMedia(uri, file.absolutePath)
                    } else {
                        // The copy is deleted when it is not added, so rejected videos do not stay
                        // in the cache.
                        file.delete()
                        showSizeLimitError()
                    }
                }
            }
        }
    }

    private fun showSizeLimitError() {
        val activity = activity ?: return
        Toast.makeText(activity, R.string.ujet_email_attachments_error_size_limit, Toast.LENGTH_LONG).show()
    }

    /**
     * Copies the picked content into the cache directory, since the attachments are read from
     * files. Null when it cannot be read.
     */
    private fun copyToTempFile(uri: Uri, isVideo: Boolean): File? {
        val activity = activity ?: return null
        var inputStream: InputStream? = null
        try {
            // A null stream returns before any temp file is created.
            inputStream = activity.contentResolver.openInputStream(uri) ?: return null
            // The temp name gets the prefix, a generated middle part and a suffix chosen by media
            // type, inside the app's cache directory.
            val temp = File.createTempFile("email_attachment_", if (isVideo) ".mp4" else ".jpg", activity.cacheDir)
            FileUtil.copyInputStreamToFile(inputStream, temp)
            return temp
        } catch (e: IOException) {
            Logger.w(e, "Failed to copy %s", uri)
            return null
        } finally {
            // Runs on success, on failure and on the early return alike, so the stream is always
            // closed.
            IOUtil.closeQuietly(inputStream)
        }
    }

    companion object {
        private const val ARGS_REQUEST_KEY = "args_request_key"
        private const val ARGS_REQUEST_CODE = "args_request_code"
        private const val STATE_PENDING_COUNT = "pending_count"

        /**
         * These three codes tell apart, in onActivityResult, which launched activity is answering.
         */
        private const val TAKE_PHOTO_REQUEST_CODE = 13001
        private const val RECORD_VIDEO_REQUEST_CODE = 13002
        private const val PICK_MEDIA_REQUEST_CODE = 13003
    }
}
