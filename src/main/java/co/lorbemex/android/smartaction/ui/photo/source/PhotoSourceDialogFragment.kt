/*
 * Shows a dialog that adds photos to a smart action. It is either a styled chooser with camera and
 * library buttons, or a transparent host that opens the source named in its arguments on resume.
 * Camera capture first goes through MaterialCamera and falls back to the system camera intent when
 * that reports an error. Library picks use a multi-select content request. Each successful result
 * adds files to the presenter's upload repository and raises convertingPhotoCount, which the
 * presenter counts down before Photo Selected replaces this dialog. The capture path, URI, file
 * name and pending count survive recreation through the saved-state bundle, while cancelling or a
 * missing camera permission completes the action and removes selected photos.
 */
package co.lorbemex.android.smartaction.ui.photo.source

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.CamcorderProfile
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import co.lorbemex.android.R
import co.lorbemex.android.app.common.BaseDialogFragment
import co.lorbemex.android.app.common.DialogBuilderImpl
import co.lorbemex.android.common.util.PermissionUtil
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.extensions.sizeDialogToScreen
import co.lorbemex.android.internal.UjetInternal
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.libs.materialcamera.MaterialCamera
import co.lorbemex.android.libs.materialcamera.util.Degrees
import co.lorbemex.android.smartaction.data.SmartActionType
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.smartaction.routers.SmartActionRouter
import co.lorbemex.android.smartaction.ui.photo.selected.PhotoSelectedDialogFragment
import co.lorbemex.android.smartaction.ui.photo.source.PhotoSourceContract.View
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetViewStyler

import java.io.File
import java.io.IOException

class PhotoSourceDialogFragment: BaseDialogFragment(), View {

    companion object {
        /**
         * Starting value of convertingPhotoCount, so nothing is pending until an activity result
         * adds files.
         */
        private const val DEFAULT_VALUE = 0

        /**
         * onActivityResult tells the three launch paths apart only by these request codes, so each
         * value must stay distinct.
         */
        private const val RESULT_SHOW_GALLERY = 11001
        private const val RESULT_SHOW_SELECTED = 11002
        private const val RESULT_SHOW_TAKE_PHOTO = 11003

        /**
         * A dialog that opens the given source directly: "TAKE_PHOTO" or
         * "SELECT_PHOTO_FROM_LIBRARY".
         */
        fun newInstance(smartActionType: String): PhotoSourceDialogFragment =
            PhotoSourceDialogFragment().apply {
                arguments = Bundle().apply {
                    // onCreate reads this key back. Any value other than "TAKE_PHOTO" or
                    // "SELECT_PHOTO_FROM_LIBRARY" produces the button chooser and no automatic
                    // launch.
                    putString("ujet_smart_action_type", smartActionType)
                }
            }

        /**
         * Reaches the camera through the presenter's view only while the fragment is added, the
         * presenter exists and the view reports active, so a click after detachment does nothing.
         */
        fun onTakePhotoClick(fragment: PhotoSourceDialogFragment, view: android.view.View?) {
            if (fragment.isAdded) {
                fragment.presenter?.let {
                    if (it.view.isActive) {
                        it.view.openCamera()
                    }
                }
            }
        }

        /**
         * Same three guards as onTakePhotoClick, ending in openGallery instead.
         */
        fun onSelectLibraryClick(fragment: PhotoSourceDialogFragment, view: android.view.View?) {
            if (fragment.isAdded) {
                fragment.presenter?.let {
                    if (it.view.isActive) {
                        it.view.openGallery()
                    }
                }
            }
        }
    }

    /**
     * Created in onCreate. It stays null if the context was missing there, and every
     * presenter?.let block in this class is then skipped.
     */
    private var presenter: PhotoSourcePresenter? = null

    /**
     * The presenter checks this before each call on its view, so calls arriving after the fragment
     * is detached are dropped.
     */
    override fun isActive(): Boolean = isAdded

    /**
     * launchCamera sets this before the system camera starts, and the RESULT_SHOW_TAKE_PHOTO
     * result reads it. It is saved and restored so a result delivered to a recreated fragment
     * still finds the file.
     */
    private var photoPath: String? = null
    private var photoUri: Uri? = null
    private var photoOriginalPath: String? = null

    /**
     * Copied into the presenter at creation. After that, the presenter's copy is the live count,
     * and onSaveInstanceState writes that copy.
     */
    private var convertingPhotoCount: Int = DEFAULT_VALUE

    /**
     * Set once an activity result is processed. onResume runs again when the camera or gallery
     * returns, and this flag keeps it from launching the source a second time.
     */
    private var resultHandled: Boolean = false

    // Smart action type passed in the fragment arguments
    private var smartActionType: String = ""

    override fun openCamera() {

        // With no host activity, nothing opens and no error is shown.
        val activity = this.activity ?: return

        // Directory for the captured photos
        val storageDir = File(activity.cacheDir, "UjetPictures")

        // Make sure the UjetPictures directory exists.
        val directoryReady: Boolean = if (storageDir.exists()) {
            // If a file with the same name is not a directory, replace it with a directory.
            storageDir.isDirectory || (storageDir.delete() && storageDir.mkdirs())
        } else {
            storageDir.mkdirs()
        }
        // Tries 720p, then 480p, then 1080p, then HIGH. If none exists, it scans the constants
        // from QUALITY_LOW up to QUALITY_2160P and takes the first supported one, or -1 when none
        // is.
        var camcorderProfileQuality: Int

        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
            camcorderProfileQuality = CamcorderProfile.QUALITY_720P
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
            camcorderProfileQuality = CamcorderProfile.QUALITY_480P
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
            camcorderProfileQuality = (CamcorderProfile.QUALITY_1080P)
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
            camcorderProfileQuality = (CamcorderProfile.QUALITY_HIGH)
        } else {
            var nonProfileQuality = (-1)
            for (profileQuality in CamcorderProfile.QUALITY_LOW..CamcorderProfile.QUALITY_2160P) {
                if (CamcorderProfile.hasProfile(profileQuality)) {
                    nonProfileQuality = profileQuality
                    break
                }
            }
            camcorderProfileQuality = nonProfileQuality
        }

        val camcorderProfile: CamcorderProfile?
        if (camcorderProfileQuality == -1) {
            camcorderProfile = null
        } else {
            camcorderProfile = CamcorderProfile.get(camcorderProfileQuality)
        }

        // -1 leaves the profile null, so the user gets a toast and a log warning and the camera
        // never starts.
        if (camcorderProfile == null) {
            val errorMsg = "There is no available Camcorder profile"
            Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show()
            Logger.w(errorMsg)
            return
        }

        val width = camcorderProfile.videoFrameWidth
        val height = camcorderProfile.videoFrameHeight
        // Width over height. For example, a 1280x720 profile gives 1280 / 720 ≈ 1.78, which
        // becomes the preferred aspect.
        val aspectRatio = width.toFloat() / height.toFloat()

        // The profile check runs first, so a device with no profile reports that error even when
        // the directory also could not be made.
        if (directoryReady) {
            MaterialCamera(this)
                    .let {
                      it.saveDir = storageDir.absolutePath
                        it.videoEncodingBitRate(2000000)
                        it.qualityProfile = camcorderProfile.quality
                        it.videoFrameHeight = height
                        it.videoPreferredAspect = aspectRatio
                        it.autoSubmit(true)
                        // Started with RESULT_SHOW_SELECTED, so its outcome, including an
                        // mcam_error fallback, is handled in that branch of onActivityResult.
                        it.start(RESULT_SHOW_SELECTED)
                    }
        } else {
            val errorMsg = "Can't create a directory to save a photo"
            Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show()
            Logger.w(errorMsg)
        }
    }

    /**
     * Called from onCreate, onActivityCreated, onViewStateRestored and onCreateDialog. A null
     * bundle sets the three photo fields to null and leaves convertingPhotoCount unchanged. A
     * bundle without the count key sets the count to 0.
     */
    fun restoreState(savedInstanceState: Bundle?) {
        photoPath = savedInstanceState?.getString("photo_path")
        photoUri = savedInstanceState?.getParcelable("photo_uri")
        photoOriginalPath = savedInstanceState?.getString("photo_original_path")
        savedInstanceState?.let {
            convertingPhotoCount = it.getInt("converting_photo_count")
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        restoreState(savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        restoreState(savedInstanceState)
    }

    /**
     * Requests camera permission, and only when it is not already granted.
     */
    override fun requestStoragePermission() {
        val activity = this.activity ?: return
        if (!PermissionUtil.hasCameraPermission(activity)) {
            PermissionUtil.requestCameraPermission(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // State is restored before the presenter is built, so a recreated fragment passes its
        // saved pending count into the new presenter.
        restoreState(savedInstanceState)
        // A missing context returns here, leaving smartActionType empty and no presenter created.
        val context = context ?: return

        // A missing argument bundle or key gives an empty type, which selects the chooser dialog.
        smartActionType = arguments?.getString("ujet_smart_action_type", "") ?: ""
        presenter = PhotoSourcePresenter(
            view = this,
            uploadRepository = UjetInternal.getCurrentUploadRepository(context),
            convertingPhotoCount = convertingPhotoCount
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Path and URI are saved only while a camera capture is pending. Both are cleared once its
        // result is processed.
        photoUri?.let {
            outState.putString("photo_path", photoPath)
            outState.putParcelable("photo_uri", it)
        }

        presenter?.let {
            outState.putInt("converting_photo_count", it.convertingPhotoCount)
        }
        outState.putString("photo_original_path", photoOriginalPath)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        presenter?.let {
            // Only unregisters when a presenter exists, because presenter.start is what registered
            // it.
            SmartActionManager.mediaResultsListener = null
        }

        super.onDestroy()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // The background is transparent when one of the following options is selected:
        // - "Take Photo"
        // - "Select Photo From Library"
        if (smartActionType == "TAKE_PHOTO"
            || smartActionType == "SELECT_PHOTO_FROM_LIBRARY") {
            // For a direct source, the dialog is only a transparent host: onResume opens the
            // camera or gallery, and no buttons are built. Without a context, it falls through to
            // the chooser build.
            val context = this.context
            if (context != null) {
                val dialog = Dialog(context)
                dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                return dialog
            }
        }

        // During an ongoing agent request, the title is the photo title string. Otherwise it is
        // the manager's PHOTO smart action message, or the send-media string when that message is
        // null or empty. A null presenter skips the manager and uses the fallback.
        val title: String? = if (presenter != null
            && SmartActionManager.localRepository.isOngoingSmartActionAgentRequest()) {
            context?.getString(R.string.ujet_photo_title)
        } else {
            val smartActionMessage = if (presenter != null) SmartActionManager.getSmartActionMessage(SmartActionType.PHOTO) else null
            if (smartActionMessage.isNullOrEmpty()) {
                context?.getString(R.string.ujet_in_app_ivr_call_send_media_photo)
            } else {
                smartActionMessage
            }
        }

        val smartActionTitle = if (presenter != null) SmartActionManager.getSmartActionTitle(SmartActionType.PHOTO) else null
        // The body text takes the manager's PHOTO title when it is non-empty, else the description
        // string.
        val message: String? = if (!smartActionTitle.isNullOrEmpty()) {
            smartActionTitle
        } else {
            context?.getString(R.string.ujet_photo_description)
        }

        val dialogBuilder = DialogBuilderImpl(this, ujetStyle).apply {
            contentResId = R.layout.ujet_dialog_photo_source
            this.title = title
            this.message = message
            dialogHeight = WindowManager.LayoutParams.WRAP_CONTENT
            gravity = Gravity.CENTER
        }

        dialogBuilder.setCancelable(false)
        val dialog = dialogBuilder.sizeDialogToScreen(requireContext())
                .build()

        val descriptionView = dialog.findViewById<TextView>(R.id.description)
        // An empty or missing message hides the description view rather than leaving it blank.
        if (message == null || message.isEmpty()) {
            descriptionView.visibility = android.view.View.GONE
        } else {
            descriptionView.visibility = android.view.View.VISIBLE
            UjetViewStyler.overrideTypeface(ujetStyle, descriptionView)
            UjetViewStyler.styleSecondaryText(ujetStyle, descriptionView)
            descriptionView.text = message
        }

        val iconView = dialog.findViewById<ImageView>(R.id.icon)
        iconView.setColorFilter(ujetStyle.colorPrimary)

        // Both buttons route through the companion handlers, which repeat the isAdded, presenter
        // and isActive checks before opening a source.
        val selectLibraryButton = dialog.findViewById<FancyButton>(R.id.select_library)
        selectLibraryButton?.let {
            UjetViewStyler.stylePrimaryButton(ujetStyle, it)
        }
        selectLibraryButton.setOnClickListener { view ->
            onSelectLibraryClick(this, view)
        }

        val takePhotoButton = dialog.findViewById<FancyButton>(R.id.take_photo)
        takePhotoButton?.let {
            UjetViewStyler.stylePrimaryButton(ujetStyle, it)
        }
        takePhotoButton.setOnClickListener { view ->
            onTakePhotoClick(this, view)
        }

        // In landscape, the content layout fills the dialog's height and centers its children
        // vertically.
        val orientation = Degrees.getOrientation(context)
        if (Degrees.isLandscape(orientation)) {
            val layout = dialog.findViewById<LinearLayout>(R.id.layout)
            val params = layout.layoutParams
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            layout.gravity = Gravity.CENTER_VERTICAL
            layout.layoutParams = params
        }

        restoreState(savedInstanceState)
        return dialog
    }

    override fun onResume() {
        super.onResume()

        // On every resume, this either dismisses with clearing when there is no upload repository,
        // or requests camera permission and registers the presenter as the media results listener.
        presenter?.start()

        // For direct sources, the matching picker opens automatically until a result has been
        // handled. The chooser type matches neither branch and waits for a button.
        if (!resultHandled) {
            when {
                smartActionType == "SELECT_PHOTO_FROM_LIBRARY" -> {
                    if (isAdded) {
                        presenter?.let {
                            if (it.view.isActive) {
                                it.view.openGallery()
                            }
                        }
                    }
                }
                smartActionType == "TAKE_PHOTO" -> {
                    if (isAdded) {
                        presenter?.let {
                            if (it.view.isActive) {
                                it.view.openCamera()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCancelled() {
        presenter?.let {

            // Photo Selected screen appears if there are selected photos at this point.
            // If not, the dialog is dismissed and the smart action is completed.

            val uploadRepository = it.uploadRepository
            // A null upload repository counts the same as having no selected photos.
            if (uploadRepository != null
                && uploadRepository.filterByStatusAndType(MediaFile.Status.Selected, MediaFile.Type.Photo).size > 0) {
                if (it.view.isActive) {
                    it.view.dismissDialog(false)
                    it.view.showPhotoSelected()
                }
                // The early return skips completeSmartAction, so the smart action stays open for
                // the Photo Selected screen.
                return
            }

            // The action is completed before the selected photos are removed and before the dialog
            // closes with clearSmartAction true.
            SmartActionManager.completeSmartAction("photo")

            it.uploadRepository?.removeMediaFiles(MediaFile.Status.Selected, MediaFile.Type.Photo)

            if (it.view.isActive) {
                it.view.dismissDialog(true)
            }
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        // For request code 3, a camera permission that is still missing ends the flow like a
        // cancel with no photos: complete, remove selected photos, then dismiss and clear.
        if (requestCode == 3) {
            val activity = this.activity ?: return
            if (!PermissionUtil.hasCameraPermission(activity)) {
                presenter?.let {
                    SmartActionManager.completeSmartAction("photo")

                    it.uploadRepository?.removeMediaFiles(MediaFile.Status.Selected, MediaFile.Type.Photo)

                    if (it.view.isActive) {
                        it.view.dismissDialog(true)
                    }
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Always dismisses. The smart action is cleared through the router only when asked and only
     * while an activity is attached.
     */
    override fun dismissDialog(clearSmartAction: Boolean) {

        // Dismiss the Photo Source screen

        dismiss()

        if (clearSmartAction) {
            activity?.let {
                SmartActionRouter.clearSmartAction(it)
            }
        }
    }

    override fun showPhotoSelected() {

        // Show the Photo Selected screen

        val photoSelectedDialogFragment = PhotoSelectedDialogFragment()
        // The source type is passed on so the Photo Selected screen receives the same value this
        // dialog was created with.
        val bundle = Bundle()
        bundle.putString("ujet_smart_action_type", smartActionType)
        photoSelectedDialogFragment.arguments = bundle

        val fragmentManager = fragmentManager
        // When the fragment is detached or has no manager, nothing happens: this dialog is not
        // dismissed and Photo Selected is not added.
        if (isAdded && fragmentManager != null) {
            // Dismiss current dialog without state. It is needed if app is moved to the background
            // before upload is completed
            dismissAllowingStateLoss()

            // Commit transaction
            fragmentManager.beginTransaction()
                .add(photoSelectedDialogFragment, "PhotoSelectedDialogFragment")
                .commitAllowingStateLoss()
        }
    }

    override fun openGallery() {
        // open an intent
        val getIntent = Intent(Intent.ACTION_GET_CONTENT)
        getIntent.type = "image/*"

        // With no activity or package manager, it returns silently.
        activity?.let {
            // verifying the intent will resolve to at least one activity
            val packageManager = it.packageManager ?: return

            // EXTRA_ALLOW_MULTIPLE is added only after an app is found to handle the request.
            // Without one, a toast and a log warning replace the picker, and nothing is dismissed
            // here.
            if (getIntent.resolveActivity(packageManager) != null) {
                getIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                startActivityForResult(getIntent, RESULT_SHOW_GALLERY)
            } else {
                val errorMsg = "No apps are available for getting a photo"
                Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show()
                Logger.w(errorMsg)
            }
        }
    }

    /**
     * Each successful branch adds the repository's return value to convertingPhotoCount. For
     * example, a count of 0 plus 3 becomes 3, and the presenter then waits for three results-ready
     * calls before showing Photo Selected.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            RESULT_SHOW_TAKE_PHOTO -> {
                if (resultCode == Activity.RESULT_OK) {
                    presenter?.let { presenter ->
                        val photoPath = photoPath
                        val photoOriginalPath = photoOriginalPath
                        val repository = presenter.uploadRepository

                        if (repository != null) {
                            // addPhoto's return value joins the pending count, which
                            // onMediaResultsReady counts down to show Photo Selected.
                            presenter.convertingPhotoCount += repository.addPhoto(photoPath, photoOriginalPath, 4)
                        } else {
                            // With no upload repository, the dialog closes and clears the smart
                            // action instead of adding anything.
                            if (presenter.view.isActive) {
                                presenter.view.dismissDialog(true)
                            }
                        }
                    }

                    // Clearing the URI and path stops onSaveInstanceState from saving this
                    // finished capture. photoOriginalPath is left as it was.
                    photoUri = null
                    photoPath = null
                    resultHandled = true
                } else {
                    // A non-OK capture ends the flow only for the direct camera type. The chooser
                    // stays open for another choice.
                    if (smartActionType == "TAKE_PHOTO") {
                        dismissDialog(true)
                    }
                }
            }
            // Results from the MaterialCamera launch in openCamera.
            RESULT_SHOW_SELECTED -> {
                if (resultCode == Activity.RESULT_OK) {
                    presenter?.let {
                        val uploadRepository = it.uploadRepository
                        if (uploadRepository != null) {
                            it.convertingPhotoCount += uploadRepository.addFromIntent(data, 4)
                            resultHandled = true
                        } else {
                            if (it.view.isActive) {
                                it.view.dismissDialog(true)
                                resultHandled = true
                            }
                        }
                    }
                    resultHandled = true
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    if (smartActionType == "TAKE_PHOTO") {
                        dismissDialog(true)
                    }
                } else if (data != null) {
                    if (data.hasExtra("mcam_error")) {
                        launchCamera()
                        resultHandled = true
                    }
                }
            }
            // Results from openGallery's content request, which may hold several images.
            RESULT_SHOW_GALLERY -> {
                if (resultCode == Activity.RESULT_OK) {
                    presenter?.let {
                        val uploadRepository = it.uploadRepository
                        if (uploadRepository != null) {
                            it.convertingPhotoCount += uploadRepository.addFromIntent(data, 4)
                            resultHandled = true
                        } else {
                            if (it.view.isActive) {
                                it.view.dismissDialog(true)
                                resultHandled = true
                            }
                        }
                    }
                    resultHandled = true
                } else {
                    // Any non-OK result closes the dialog only for the direct library type.
                    if (smartActionType == "SELECT_PHOTO_FROM_LIBRARY") {
                        dismissDialog(true)
                    }
                }
            }
        }
    }

    /**
     * Creates a temporary JPEG in the app's external pictures directory and shares it through a
     * FileProvider URI whose authority is built from the package name. It grants read and write
     * access on that URI to every activity that can handle the capture intent.
     */
    fun launchCamera() {
        activity?.let {
            val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            if (camera.resolveActivity(it.packageManager) != null) {
                val photoFile: File? = try {
                     //Create a file to store the image
                     File.createTempFile(
                        "ujet_photo_" + 0,
                        ".jpg",
                        it.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
                } catch (ex: IOException) {
                    // A failed temp file creation yields null, which leads to the "no apps" toast
                    // after the let block.
                    null
                }

                photoFile?.let { file ->
                    val photoURI = FileProvider.getUriForFile(it,
                            "%s.ujet.fileprovider".format(it.packageName),
                            file)
                    camera.putExtra(MediaStore.EXTRA_OUTPUT,
                            photoURI)
                    val resInfoList = it.packageManager.queryIntentActivities(camera, PackageManager.MATCH_DEFAULT_ONLY)
                    for (resolveInfo in resInfoList) {
                        val packageName = resolveInfo.activityInfo.packageName
                        it.grantUriPermission(packageName, photoURI,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // Stored before launching so onActivityResult and onSaveInstanceState can find
                    // the file. photoOriginalPath keeps only the file name.
                    photoUri = photoURI
                    photoPath = file.absolutePath
                    photoOriginalPath = file.name
                    // The failure toast shows only when no camera app could be started.
                    try {
                        startActivityForResult(camera, RESULT_SHOW_TAKE_PHOTO)
                    } catch (e: android.content.ActivityNotFoundException) {
                        Toast.makeText(it,
                                R.string.ujet_photo_fail_to_open_camera_android,
                                Toast.LENGTH_LONG).show()
                    }
                } ?: Toast.makeText(it, "No apps are available for taking a photo", Toast.LENGTH_LONG).show()
            } else {
                val errorMessage = "No apps are available for taking a photo"
                Toast.makeText(it, errorMessage, Toast.LENGTH_LONG).show()
            }
        }
    }
}
