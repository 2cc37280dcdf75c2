/*
 * Shows a dialog that lets the user either pick an existing video or record a new one, then hands
 * the accepted file path and name to VideoSourcePresenter. onCreate builds the presenter, and
 * onCreateDialog builds and styles the dialog. It wires both buttons to the companion click
 * handlers, which call back into this view through the presenter's view reference. Results come
 * back through onActivityResult, routed by three request codes. Picked content is resolved to a
 * readable file or copied to a cache temp file, and recordings from the bundled camera, or from an
 * external camera app after a camera error, go through handleRecordedFile. Each path checks the
 * same 20,000,000-byte limit, and missing or unreadable results go through failAndDismiss.
 */
package co.lorbemex.android.smartaction.ui.video.source

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.media.CamcorderProfile
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import co.lorbemex.android.R
import co.lorbemex.android.app.common.BaseDialogFragment
import co.lorbemex.android.app.common.DialogBuilder
import co.lorbemex.android.app.common.DialogBuilderImpl
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.language.LanguageChooser
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.common.util.LocaleUtil
import co.lorbemex.android.common.util.PermissionUtil
import co.lorbemex.android.commons.util.FileUtil
import co.lorbemex.android.commons.util.IOUtil
import co.lorbemex.android.data.repository.UploadRepository
import co.lorbemex.android.extensions.sizeDialogToScreen
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.internal.UjetInternal
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.libs.materialcamera.MaterialCamera
import co.lorbemex.android.libs.materialcamera.util.Degrees
import co.lorbemex.android.smartaction.data.SmartActionType
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.smartaction.routers.SmartActionRouter
import co.lorbemex.android.smartaction.ui.video.preview.VideoPreviewDialogFragment
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetViewStyler

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

/**
 * Acts as the View for VideoSourcePresenter; the presenter is created in onCreate and reaches back
 * here only through the View interface methods.
 */
internal class VideoSourceDialogFragment : BaseDialogFragment(), VideoSourceContract.View {

    /**
     * Exposed as a plain Java field. It stays null if onCreate found no context, and every use in
     * this class checks for null, so buttons and results then skip the presenter.
     */
    @JvmField
    var presenter: VideoSourcePresenter? = null

    /**
     * The view counts as active only while the fragment is attached; the companion click handlers
     * test this before opening the picker or camera.
     */
    override fun isActive(): Boolean = isAdded

    /**
     * Swaps this dialog for the preview dialog: the fragment manager is read while still attached,
     * this dialog is dismissed, then the preview is added under a fixed tag. Both steps allow
     * state loss so they don't throw after state is saved. Nothing happens when detached.
     */
    override fun showVideoPreview() {
        val dialog = VideoPreviewDialogFragment()
        val fm: FragmentManager? = this.fragmentManager
        if (isAdded && fm != null) {
            dismissAllowingStateLoss()
            fm.beginTransaction()
                .add(dialog, "VideoPreviewDialogFragment")
                .commitAllowingStateLoss()
        }
    }

    /**
     * Handles a recorded video file: checks that it exists and is within the size limit, then
     * adds it for upload
     *
     * @param file the recorded file
     */
    fun handleRecordedFile(file: File) {
        // A missing or non-regular file counts as a failed selection, so the error toast shows and
        // pending videos are cleared.
        if (!file.isFile) {
            Logger.w("The file of recorded file doesn't exists")
            failAndDismiss()
            return
        }

        val activity: FragmentActivity = activity ?: return
        Logger.d("Recorded video name: %s", file.name)

        val length: Long = file.length()
        // Sizes are bytes from File.length. For example, a 25,000,000-byte file exceeds the
        // 20,000,000 limit, so only the too-big toast is shown and pending videos are left as they
        // are.
        if (length < 0 || length > LIMIT_VIDEO_SIZE) {
            Toast.makeText(activity, R.string.ujet_video_select_file_too_big_android,
                Toast.LENGTH_LONG).show()
            return
        }

        val presenter: VideoSourcePresenter? = presenter
        if (presenter != null) {
            // Recorded files pass their absolute path and file name, with true as the third
            // argument; picked videos pass false there.
            presenter.addVideo(
                file.absolutePath,
                file.name,
                true)
        }
    }

    /**
     * Changes the activity locale only while the fragment has an activity and is attached.
     */
    override fun applyLanguage(language: String) {
        val activity: FragmentActivity = activity ?: return

        if (!isAdded) {
            return
        }

        LocaleUtil.setLocale(activity, language)
    }

    /**
     * Routes results by request code; any other code is ignored after the superclass call.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            PICK_VIDEO_REQUEST_CODE -> {
                if (resultCode != Activity.RESULT_OK) {
                    return
                }
                // The no-argument addVideo is called once the pick succeeded, before the returned
                // data is examined.
                presenter?.addVideo()
                val uri: Uri? = if (data != null) data.data else null
                Logger.d("Selected video data: %s (expected URI)", data?.data)
                // On Android Q and later the content is always copied into a cache temp file. The
                // "mime_type" argument contains no "image", so the copy gets a .mp4 suffix.
                // Earlier versions first try to read the real file path and size from MediaStore.
                val mediaInfo: MediaInfo? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        copyToTempFile(uri, "mime_type")
                    } else {
                        var cursor: Cursor? = null
                        val projection = arrayOf(
                            MediaStore.Video.Media.DATA,
                            MediaStore.Video.Media.SIZE,
                            MediaStore.Video.Media.MIME_TYPE
                        )
                        val context: Context? = activity

                        if (context == null) {
                            null
                        } else {
                            // Query failures are only logged; a null cursor then makes the whole
                            // lookup yield null, which ends in failAndDismiss below.
                            try {
                                cursor =
                                    uri?.let { context.contentResolver.query(
                                        it,
                                        projection,
                                        null,
                                        null,
                                        null
                                    ) }
                            } catch (e: Exception) {
                                Logger.w("Failed to resolve the content", e)
                            }

                            if (cursor == null) {
                                Logger.w("Couldn't resolve uri %s", uri)
                                null
                            } else {
                                try {
                                    // Missing columns from getColumnIndexOrThrow and the
                                    // missing-row case both raise IllegalArgumentException, which
                                    // the catch turns into a null result. The finally closes the
                                    // cursor on every branch.
                                    val pathColumn: Int =
                                        cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
                                    val sizeColumn: Int =
                                        cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                                    val mimeTypeColumn: Int =
                                        cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)

                                    if (!cursor.moveToFirst()) {
                                        throw IllegalArgumentException("No row for uri $uri")
                                    }
                                    val mimeType: String? = cursor.getString(mimeTypeColumn)
                                    val filePath: String? = cursor.getString(pathColumn)
                                    val fileSize: Long = cursor.getLong(sizeColumn)

                                    // Paths under the app's own data directory are not used
                                    // directly. If canonical path resolution fails, the path is
                                    // treated as inside, which forces a copy. A null path gives
                                    // false here, and the next check then depends on
                                    // FileUtil.exists.
                                    val insideAppData: Boolean = filePath != null && try {
                                        isWithin(File(context.applicationInfo.dataDir), File(filePath))
                                    } catch (e: IOException) {
                                        true
                                    }

                                    // The original file is used only when it exists and lies
                                    // outside app data, keeping the MediaStore size. Otherwise the
                                    // content is copied and the copy's length is used. A null MIME
                                    // type becomes an empty string, giving a .mp4 temp file.
                                    if (FileUtil.exists(filePath) && !insideAppData) {
                                        MediaInfo(filePath!!, fileSize)
                                    } else {
                                        Logger.d("Couldn't find file with content resolver %s", uri)
                                        copyToTempFile(uri, mimeType ?: "")
                                    }
                                } catch (e: IllegalArgumentException) {
                                    Logger.w("Failed to get information", e)
                                    null
                                } finally {
                                    // Close the cursor
                                    IOUtil.closeQuietly(cursor)
                                }
                            }
                        }
                    }

                // A null result covers every failed lookup or copy above.
                if (mediaInfo == null) {
                    failAndDismiss()
                    return
                }

                val activity: FragmentActivity = activity ?: return
                Logger.d("Selected video information: %s", mediaInfo)

                // Same byte limit as recorded files: a size over 20,000,000 or below zero only
                // shows the too-big toast and returns.
                if (mediaInfo.fileSize < 0 || mediaInfo.fileSize > LIMIT_VIDEO_SIZE) {
                    Toast.makeText(activity, R.string.ujet_video_select_file_too_big_android,
                        Toast.LENGTH_LONG).show()
                    return
                }

                // The display name for a picked video comes from the upload repository for the
                // original uri, not from the resolved or temp path.
                val displayName: String? = UjetInternal
                    .getCurrentUploadRepository(activity.applicationContext)
                    .getFileName(uri)

                presenter?.addVideo(
                    mediaInfo.filename,
                    displayName,
                    false)
            }

            // Result of the bundled MaterialCamera started in recordVideo.
            RECORD_VIDEO_REQUEST_CODE -> {
                // The no-argument addVideo runs for every result of this request, including
                // cancellation and errors.
                presenter?.addVideo()
                if (resultCode == Activity.RESULT_OK) {
                    // Recorded video
                    val uri: Uri? = if (data != null) data.data else null
                    if (uri == null) {
                        failAndDismiss()
                        Logger.w("Recorded video data doesn't exist")
                        return
                    }

                    Logger.d("Recorded video data: %s", uri)
                    // The returned uri's path is used directly as a file system path.
                    val filename: String? = uri.path

                    if (filename.isNullOrEmpty()) {
                        Logger.w("Filename of recorded video is null")
                        failAndDismiss()
                        return
                    }

                    val recordedFile = File(filename)
                    handleRecordedFile(recordedFile)
                } else if (data != null && data.hasExtra("mcam_error")) {
                    // Error occurred
                    val activity: FragmentActivity = activity ?: return
                    // When the bundled camera reports an mcam_error extra, recording falls back to
                    // any installed app that handles ACTION_VIDEO_CAPTURE.
                    val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                    val resolveInfo: ComponentName? = intent.resolveActivity(
                        activity.packageManager)

                    val toast: Toast?
                    if (resolveInfo != null) {
                        var output: File?

                        try {
                            // The output goes to a temp file in the app's external Movies
                            // directory. Any exception leaves output null and leads to the "no
                            // apps" toast.
                            val storageDir: File? = activity.getExternalFilesDir(
                                Environment.DIRECTORY_MOVIES)
                            output = File.createTempFile("ujet_video_", ".mp4", storageDir)
                        } catch (exception: Exception) {
                            output = null
                        }

                        if (output == null) {
                            toast = Toast.makeText(activity,
                                "No apps are available for taking a photo", Toast.LENGTH_LONG)
                        } else {
                            // Handle getting a video with other app
                            val photoURI = FileProvider.getUriForFile(
                                activity,
                                String.format(
                                    "%s.ujet.fileprovider",
                                    activity.packageName), output)

                            // The camera app receives a FileProvider uri under the
                            // "<package>.ujet.fileprovider" authority. It also gets quality 1, the
                            // same byte size limit, and a duration limit of 8 seconds.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
                            intent.putExtra(
                                MediaStore.EXTRA_SIZE_LIMIT, LIMIT_VIDEO_SIZE)
                            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 8)

                            // Every app that can resolve the intent is granted read and write
                            // access to the output uri.
                            val resInfoList: List<ResolveInfo> = activity.packageManager
                                .queryIntentActivities(
                                    intent, PackageManager.MATCH_DEFAULT_ONLY
                                )
                            for (resolveInfo in resInfoList) {
                                val packageName: String = resolveInfo.activityInfo.packageName
                                activity.grantUriPermission(
                                    packageName, photoURI,
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                            or Intent.FLAG_GRANT_READ_URI_PERMISSION
                                )
                            }

                            // The failure toast shows only when no camera app could be started.
                            toast = try {
                                // Launched from this fragment so the result comes back here under
                                // RECORD_VIDEO_BY_OTHER_APP_REQUEST_CODE; the toast stays null on
                                // success.
                                startActivityForResult(intent,
                                    VideoSourceDialogFragment.RECORD_VIDEO_BY_OTHER_APP_REQUEST_CODE)
                                null
                            } catch (e: android.content.ActivityNotFoundException) {
                                Toast.makeText(activity,
                                    R.string.ujet_video_fail_to_open_camera_android, Toast.LENGTH_LONG)
                            }
                        }
                    } else {
                        toast = Toast.makeText(activity,
                            "No apps are available for taking a photo", Toast.LENGTH_LONG)
                    }

                    // Shows at most one message for this branch, chosen above.
                    toast?.show()
                } else {
                    Logger.d("Canceled recording a video")
                }
            }

            // Result from the external camera app launched in the branch above.
            RECORD_VIDEO_BY_OTHER_APP_REQUEST_CODE -> {
                presenter?.addVideo()
                if (resultCode == Activity.RESULT_OK) {
                    val activity: FragmentActivity = activity ?: return
                    // Use return Uri instead of the one that prepared before launch camera
                    val uri: Uri? = if (data != null) data.data else null
                    if (data == null || uri == null) {
                        failAndDismiss()
                        Logger.w("Recorded video data doesn't exist")
                        return
                    }

                    // The returned uri path is resolved under the app's external files root. For
                    // example, path /Movies/a.mp4 with root /ext/files gives
                    // /ext/files/Movies/a.mp4.
                    val outputPath: String? = activity.getExternalFilesDir(null)?.toString()
                    if (outputPath == null) {
                        Logger.w("Can't get save directory path")
                        failAndDismiss()
                    } else {
                        val filename = uri.path

                        if (filename.isNullOrEmpty()) {
                            Logger.w("Filename of recorded video from external app is null")
                            failAndDismiss()
                            return
                        }

                        val recordedFile = File(outputPath, filename)
                        // Canonical resolution removes ".." segments, so a path that climbs out of
                        // the root fails the check and is rejected. Resolution errors count as
                        // outside.
                        val insideOutput: Boolean = try {
                            isWithin(File(outputPath), recordedFile)
                        } catch (e: IOException) {
                            false
                        }
                        if (insideOutput) {
                            handleRecordedFile(recordedFile)
                        } else {
                            Logger.w("Recorded video from external app is outside of save directory")
                            failAndDismiss()
                        }
                    }
                    // Revokes the read and write grants on the returned uri after handling; the
                    // early return for an empty path skips this call.
                    activity.revokeUriPermission(
                        uri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a context the presenter is never built, leaving every presenter-dependent action
        // inert.
        val context: Context = context ?: return
        val repository: UploadRepository =
            UjetInternal.getCurrentUploadRepository(context)
        val useCaseHandler: UseCaseHandler = Injection.provideUseCaseHandler()
        val chooser: LanguageChooser = Injection.provideLanguageChooser(context)
        val chooseLangUseCase = ChooseLanguage(chooser)

        // The presenter receives this fragment as its view, which the companion click handlers
        // reach through presenter.view.
        presenter = VideoSourcePresenter(
            repository,
            this,
            useCaseHandler,
            chooseLangUseCase)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var title: String? = null
        val presenter: VideoSourcePresenter? = this.presenter

        // During an ongoing agent request the fixed video title is used. Otherwise the
        // smart-action title is used, falling back to the generic send-video string when empty.
        // Without a presenter the title is always that fallback.
        if (presenter != null && SmartActionManager.localRepository.isOngoingSmartActionAgentRequest) {
            title = context?.getString(R.string.ujet_video_title)
        } else {
            val smartActionTitle: String? = if (this.presenter != null) {
                SmartActionManager.getSmartActionTitle(SmartActionType.VIDEO)
            } else {
                null
            }
            title = smartActionTitle

            if (title.isNullOrEmpty()) {
                title = context?.getString(R.string.ujet_in_app_ivr_call_send_media_video)
            }
        }

        val builder: DialogBuilder = DialogBuilderImpl(this, ujetStyle)
            .setContentResId(R.layout.ujet_dialog_video_source)
            .setTitle(title)
            .setDialogHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
            .setGravity(Gravity.CENTER)
            .setCancelable(false)

        // The builder is sized to the screen before build(), and the views below are looked up in
        // the built dialog.
        val buildSize: DialogBuilder = builder.sizeDialogToScreen(requireContext())
        val dialog: Dialog = buildSize.build()
        val description = dialog.findViewById<TextView>(R.id.description)

        var message: String? = null
        if (this.presenter != null) {
            message = SmartActionManager.getSmartActionMessage(SmartActionType.VIDEO)
        }

        // The description is hidden when no smart-action message exists, including when there is
        // no presenter.
        if (message.isNullOrEmpty()) {
            description.visibility = View.GONE
        } else {
            description.visibility = View.VISIBLE
            UjetViewStyler.overrideTypeface(this.ujetStyle, description)
            UjetViewStyler.styleSecondaryText(this.ujetStyle, description)
            description.text = message
        }

        val image = dialog.findViewById<ImageView>(R.id.icon)
        image.setColorFilter(this.ujetStyle.colorPrimary)

        val videoButton = dialog.findViewById<FancyButton>(R.id.select_library)
        UjetViewStyler.stylePrimaryButton(ujetStyle, videoButton)
        // Clicks go through the companion handlers, which need a presenter and an attached
        // fragment.
        videoButton.setOnClickListener { v: View -> onSelectVideoClick(this, v) }

        val takeButton = dialog.findViewById<FancyButton>(R.id.take_video)
        UjetViewStyler.stylePrimaryButton(ujetStyle, takeButton)
        takeButton.setOnClickListener { v: View -> onTakeVideoClick(this, v) }

        val orientation: Int = Degrees.getOrientation(context)
        // In landscape the content layout fills the dialog height and is centered vertically.
        if (Degrees.isLandscape(orientation)) {
            adjustLandscapeMode(dialog)
        }
        return dialog
    }

    @Throws(IOException::class)
    private fun isWithin(base: File, file: File): Boolean {
        // Compares canonical paths, so ".." and links are resolved first. The separator suffix
        // keeps sibling prefixes out: base /data/app accepts /data/app and /data/app/v.mp4 but
        // rejects /data/apple/v.mp4. Canonicalization errors propagate as IOException, and each
        // caller picks its own fallback.
        val basePath: String = base.canonicalPath
        val filePath: String = file.canonicalPath
        return filePath == basePath || filePath.startsWith(basePath + File.separator)
    }

    private fun adjustLandscapeMode(dialog: Dialog) {
        // No-op when the dialog has no view with the layout id.
        val layout = dialog.findViewById<LinearLayout>(R.id.layout) ?: return
        val layoutParams = layout.layoutParams as ViewGroup.LayoutParams
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.layoutParams = layoutParams
    }

    override fun onResume() {
        super.onResume()

        // Hands control to the presenter on every resume, including returns from the picker,
        // camera or permission prompt.
        presenter?.showVideoSourceOptions()
    }

    override fun onRequestPermissionsResult(
        permissionResultCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(
            permissionResultCode, permissions, grantResults)

        // Only request code 4 is handled. If camera and microphone permissions are still missing
        // afterward, pending videos are dropped.
        if (permissionResultCode == 4) {
            val activity: FragmentActivity = activity ?: return

            // Drop the pending video when the permissions were not granted
            if (!PermissionUtil.hasCameraAndMicPermissions(activity)) {
                presenter?.clearPendingVideos()
            }
        }
    }

    override fun recordVideo() {
        val activity: FragmentActivity = activity ?: return
        // Recordings are saved in a UjetMovies folder in the cache dir. An existing plain file
        // with that name is deleted and replaced by a directory.
        val mediaStorage = File(activity.cacheDir, "UjetMovies")
        var success: Boolean

        if (mediaStorage.exists()) {
            success = mediaStorage.isDirectory

            if (!success) {
                success = (mediaStorage.delete() && mediaStorage.mkdirs())
            }
        } else {
            success = mediaStorage.mkdirs()
        }

        if (!success) {
            Toast.makeText(
                activity,
                "Can't create a directory to save a video",
                Toast.LENGTH_LONG
            )
                .show()
            Logger.w("Can't create a directory to save a video")
            return
        }

        val profile: CamcorderProfile?
        // Prefer 720p, then 480p, 1080p, the highest quality, and finally any available profile
        profile = when {
            CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P) -> {
                CamcorderProfile.get(CamcorderProfile.QUALITY_720P)
            }

            CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P) -> {
                CamcorderProfile.get(CamcorderProfile.QUALITY_480P)
            }

            CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P) -> {
                CamcorderProfile.get(CamcorderProfile.QUALITY_1080P)
            }

            CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH) -> {
                CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH)
            }

            else -> {
                // As a last resort, scans profile ids 0 through 8 and takes the first one the
                // device reports.
                var id = -1
                for (i in 0..8) {
                    if (CamcorderProfile.hasProfile(i)) {
                        id = i
                        break
                    }
                }
                if (id != -1) {
                    CamcorderProfile.get(id)
                } else {
                    null
                }
            }
        }

        if (profile == null) {
            Toast.makeText(
                activity,
                "There is no available Camcorder profile",
                Toast.LENGTH_LONG
            )
                .show()
            Logger.w("There is no available Camcorder profile")
            return
        }

        val videoWidth = profile.videoFrameWidth
        val videoHeight = profile.videoFrameHeight

        val camera = MaterialCamera(this)
        camera.allowRetry = true
        camera.stillShot = false
        camera.saveDir = mediaStorage.absolutePath
        camera.audioDisabled = false
        camera.defaultToFrontFacing = false
        camera.allowChangeCamera = true
        camera.retryExits = false
        camera.defaultFlashOn = false
        camera.autoRecord = false
        camera.videoFrameRate = profile.videoFrameRate
        camera.qualityProfile = profile.quality
        camera.videoFrameHeight = videoHeight
        // The aspect is a float ratio, for example 1280 by 720 gives about 1.778; only the height
        // is passed on separately.
        camera.videoPreferredAspect = videoWidth / videoHeight.toFloat()
        // The bundled camera gets the same byte limit as the other paths.
        camera.maxAllowedFileSize = LIMIT_VIDEO_SIZE
        camera.autoSubmit(true)
        // The result returns to onActivityResult under RECORD_VIDEO_REQUEST_CODE.
        camera.start(RECORD_VIDEO_REQUEST_CODE)
    }

    override fun openVideoPicker() {
        val activity: FragmentActivity = activity ?: return
        // Asks for a single item of any video type; without a handling app, only a toast and a log
        // entry result.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "video/*"
        val resolveInfo: ComponentName? = intent.resolveActivity(activity.packageManager)
        if (resolveInfo != null) {
            // Use case pick only one video
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
            startActivityForResult(intent,
                PICK_VIDEO_REQUEST_CODE)
        } else {
            Toast.makeText(activity, "No apps are available for getting a video",
                Toast.LENGTH_LONG)
                .show()
            Logger.w("No apps are available for getting a video")
        }
    }

    override fun returnToSmartActions() {
        // Dismisses first, then clears the smart action through the router if an activity is still
        // available.
        dismiss()

        val activity: FragmentActivity = getActivity() ?: return
        SmartActionRouter.clearSmartAction(activity)
    }

    /**
     * Convert to a temp file
     *
     * @param uri the uri to convert
     */
    fun copyToTempFile(uri: Uri?, mimeType: String): MediaInfo? {
        Logger.d("convert temp file %s [%s]", uri, mimeType)

        // Returns null when detached, when the stream cannot be opened, or on file-not-found or
        // I/O errors; the stream is closed in every case.
        val activity: FragmentActivity = activity ?: return null
        var inputStream: InputStream? = null

        try {
            // Copy input stream to a temp file
            inputStream = uri?.let {
                activity.contentResolver.openInputStream(it)
            }
            if (inputStream != null) {
                // The suffix depends only on whether the MIME text contains "image". For example,
                // "image/png" gives .jpg, while "video/mp4" or an empty string give .mp4.
                val temp: File = File.createTempFile(
                    "temp",
                    if (mimeType.contains("image")) ".jpg" else ".mp4",
                    activity.cacheDir)
                FileUtil.copyInputStreamToFile(inputStream, temp)
                if (!temp.isFile) {
                    Logger.w("Failed to write temp upload file")
                } else {
                    // The reported size is the copy's length in bytes, checked later against the
                    // limit.
                    return MediaInfo(temp.absolutePath, temp.length())
                }
            } else {
                Logger.w("Failed to open input stream")
            }
        } catch (e: FileNotFoundException) {
            Logger.d(e, "Upload file not found %s", uri)
        } catch (e: IOException) {
            Logger.d(e, "Error write temp file")
        } finally {
            IOUtil.closeQuietly(inputStream)
        }
        return null
    }

    override fun showSelectError() {
        val activity: FragmentActivity = activity ?: return
        // Uses the localized select-error text from resources.
        val toastMessage: String = activity.getString(R.string.ujet_video_select_error_android)
        Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show()
    }

    override fun requestStoragePermission() {
        val activity: FragmentActivity = activity ?: return
        // Checks and requests camera and audio permissions, only when they are missing; the
        // outcome arrives in onRequestPermissionsResult.
        if (!PermissionUtil.hasCameraAndMicPermissions(activity)) {
            PermissionUtil.requestAudioAndCameraPermissions(this)
        }
    }

    /**
     * A cancelled dialog drops any pending videos.
     */
    override fun onCancelled() {
        val presenter: VideoSourcePresenter? = presenter
        presenter?.clearPendingVideos()
    }

    /**
     * Shows the select-error toast and clears pending videos; this method itself does not dismiss
     * the dialog.
     */
    fun failAndDismiss() {
        showSelectError()
        presenter?.clearPendingVideos()
    }

    /**
     * Holds the path and byte size of a video ready for upload. It is declared inner, so each
     * instance keeps a reference to the fragment. toString gives, for example, "[MediaInfo]
     * filename : /cache/temp1.mp4, fileSize : 1024".
     */
    inner class MediaInfo(val filename: String, val fileSize: Long) {

        override fun toString(): String {
            return ("[MediaInfo] filename : $filename"
                    + ", fileSize : " + fileSize)
        }

    }

    companion object {
        /**
         * Distinct request codes let onActivityResult tell picker, bundled-camera and
         * external-camera results apart.
         */
        private const val PICK_VIDEO_REQUEST_CODE = 12001
        private const val RECORD_VIDEO_REQUEST_CODE = 12002
        private const val RECORD_VIDEO_BY_OTHER_APP_REQUEST_CODE = 12003
        /**
         * Byte limit compared with file lengths and passed to both camera paths.
         */
        private const val LIMIT_VIDEO_SIZE = 20000000L

        /**
         * Opens the picker only when a presenter exists and its view is still attached.
         */
        fun onSelectVideoClick(dialog: VideoSourceDialogFragment, v: View) {
            val presenter: VideoSourcePresenter = dialog.presenter ?: return

            if (presenter.view.isActive) {
                presenter.view.openVideoPicker()
            }
        }

        /**
         * Starts recording only when a presenter exists and its view is still attached.
         */
        fun onTakeVideoClick(dialog: VideoSourceDialogFragment, v: View) {
            val presenter: VideoSourcePresenter = dialog.presenter ?: return

            if (presenter.view.isActive) {
                presenter.view.recordVideo()
            }
        }
    }
}
