/*
 * Runs a single photo or video capture on the android.hardware.Camera API, with every view built
 * in code. Control goes from the texture becoming available (or onResume) into openCamera, then
 * from the capture button into takePicture or startRecording and stopRecording, and from a
 * finished file into onCaptured, which either returns it or replaces all views with a review
 * screen. camera, recorder, outputFile and recording are shared state: onPause stops any recording
 * and releases the camera, and every review path ends in retry, deliverResult or deliverError. All
 * options come from the launching intent's extras, whose keys live in the companion.
 */
package co.lorbemex.android.libs.materialcamera

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import co.lorbemex.android.R
import co.lorbemex.android.libs.easyvideoplayer.EasyVideoCallback
import co.lorbemex.android.libs.easyvideoplayer.EasyVideoPlayer
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * The in-app camera started by [MaterialCamera]: a preview with a capture button, and buttons to
 * switch camera and toggle the flash. A still shot or a video is saved to the save directory and
 * returned, after a review screen unless auto-submit is on.
 */
@Suppress("DEPRECATION")
class CaptureActivity : Activity(), TextureView.SurfaceTextureListener, EasyVideoCallback {

    private lateinit var root: FrameLayout
    private lateinit var textureView: TextureView
    private lateinit var captureButton: Button
    private lateinit var facingButton: Button
    private lateinit var flashButton: Button
    private lateinit var recordDuration: Chronometer

    /**
     * Non-null only between openCamera and releaseCamera. applyFlash, takePicture and
     * startRecording do nothing while it is null.
     */
    private var camera: Camera? = null
    /**
     * Index passed to Camera.open and to every orientation and profile lookup. Only onCreate and
     * switchCamera change it.
     */
    private var cameraId = 0
    private var recorder: MediaRecorder? = null
    /**
     * The latest captured file. The video player's retry and submit callbacks read it, because
     * they are given only a URI.
     */
    private var outputFile: File? = null
    private var flashOn = false
    /**
     * True only from a successful MediaRecorder.start until stopRecording. It blocks camera
     * switching and decides whether the capture button starts or stops recording.
     */
    private var recording = false

    /**
     * Lazy because the intent can only be read once the activity exists. A missing extra means a
     * photo.
     */
    private val stillShot by lazy { intent.getBooleanExtra(EXTRA_STILL_SHOT, true) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flashOn = intent.getBooleanExtra(EXTRA_DEFAULT_FLASH_ON, false)
        // findCamera falls back to camera 0 when no camera faces the requested way.
        cameraId = findCamera(intent.getBooleanExtra(EXTRA_DEFAULT_TO_FRONT_FACING, false))

        root = FrameLayout(this)
        root.setBackgroundColor(0xFF000000.toInt())
        textureView = TextureView(this)
        // The camera is opened from this listener rather than here, because setPreviewTexture
        // needs the SurfaceTexture, which exists only once the view is attached.
        textureView.surfaceTextureListener = this
        root.addView(textureView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))

        recordDuration = Chronometer(this)
        recordDuration.setTextColor(0xFFFFFFFF.toInt())
        // The elapsed-time counter appears only in video mode.
        recordDuration.visibility = if (stillShot) View.GONE else View.VISIBLE
        root.addView(recordDuration, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))

        val controls = LinearLayout(this)
        controls.gravity = Gravity.CENTER
        facingButton = Button(this)
        facingButton.text = FACING_LABEL
        // Shown only when switching is allowed and the device reports more than one camera.
        facingButton.visibility =
            if (intent.getBooleanExtra(EXTRA_ALLOW_CHANGE_CAMERA, true) && Camera.getNumberOfCameras() > 1) View.VISIBLE else View.GONE
        facingButton.setOnClickListener { switchCamera() }
        captureButton = Button(this)
        captureButton.text = if (stillShot) CAPTURE_LABEL else RECORD_LABEL
        captureButton.setOnClickListener { onCaptureClicked() }
        flashButton = Button(this)
        // Toggles the wanted state, then re-applies it to the open camera. applyFlash also
        // refreshes the button label.
        flashButton.setOnClickListener {
            flashOn = !flashOn
            applyFlash()
        }
        controls.addView(facingButton)
        controls.addView(captureButton)
        controls.addView(flashButton)
        root.addView(controls, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

        setContentView(root)
    }

    override fun onPause() {
        super.onPause()
        // An unfinished recording is stopped without being returned, and the camera is released.
        // The texture listener or onResume opens it again.
        if (recording) {
            stopRecording(deliver = false)
        }
        releaseCamera()
    }

    override fun onResume() {
        super.onResume()
        // After a pause the texture can still be available, and then onSurfaceTextureAvailable
        // does not fire again, so the camera is reopened here. The null check prevents a second
        // open.
        if (textureView.isAvailable && camera == null) {
            openCamera()
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        openCamera()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        releaseCamera()
        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    private fun openCamera() {
        try {
            // Camera.open throws when the camera is busy or missing. The catch turns that, or any
            // later parameter failure, into an error result that closes the activity.
            val opened = Camera.open(cameraId)
            camera = opened
            val parameters = opened.parameters
            choosePreviewSize(parameters.supportedPreviewSizes)?.let {
                parameters.setPreviewSize(it.width, it.height)
            }
            // The largest picture by pixel count wins, e.g. 4000x3000 (12,000,000) over 4032x2268
            // (9,144,576).
            parameters.supportedPictureSizes?.maxByOrNull { it.width * it.height }?.let {
                parameters.setPictureSize(it.width, it.height)
            }
            // Video prefers continuous-video focus. Photos, or video on cameras without that mode,
            // use continuous-picture when it is supported, and otherwise the camera's own focus
            // mode stays.
            if (!stillShot && parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) == true) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
            } else if (parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            }
            // Parameters are a copy and take effect only when assigned back, which happens here
            // before the preview starts.
            opened.parameters = parameters
            opened.setDisplayOrientation(displayOrientation())
            opened.setPreviewTexture(textureView.surfaceTexture)
            opened.startPreview()
            // Runs after startPreview and also decides whether the flash button is shown for this
            // camera.
            applyFlash()
            // In video mode with auto-record, recording starts whenever the camera opens while
            // nothing is recording, including after a resume or a camera switch.
            if (!stillShot && intent.getBooleanExtra(EXTRA_AUTO_RECORD, false) && !recording) {
                startRecording()
            }
        } catch (e: Exception) {
            deliverError(e)
        }
    }

    private fun releaseCamera() {
        camera?.let {
            // The preview is stopped before release. camera is cleared afterwards so later calls
            // see it as closed.
            it.stopPreview()
            it.release()
        }
        camera = null
    }

    private fun switchCamera() {
        // Switching is refused while recording because the recorder holds the unlocked camera.
        if (recording) return
        releaseCamera()
        val front = isFront(cameraId)
        // Flips to the first camera of the other facing. When none exists, findCamera returns 0,
        // which may reopen the same camera.
        cameraId = findCamera(!front)
        openCamera()
    }

    private fun applyFlash() {
        val current = camera ?: return
        val parameters = current.parameters
        // Off when toggled off. Otherwise ON for a photo, which fires during capture, and TORCH
        // for video, which stays lit while recording.
        val wanted = when {
            !flashOn -> Camera.Parameters.FLASH_MODE_OFF
            stillShot -> Camera.Parameters.FLASH_MODE_ON
            else -> Camera.Parameters.FLASH_MODE_TORCH
        }
        val supported = parameters.supportedFlashModes
        // The button is hidden when the camera reports no flash modes.
        flashButton.visibility = if (supported.isNullOrEmpty()) View.GONE else View.VISIBLE
        flashButton.text = if (flashOn) FLASH_ON_LABEL else FLASH_OFF_LABEL
        // A mode the camera does not list is not applied, while the label still shows the toggled
        // state.
        if (supported?.contains(wanted) == true) {
            parameters.flashMode = wanted
            current.parameters = parameters
        }
    }

    private fun onCaptureClicked() {
        when {
            stillShot -> takePicture()
            recording -> stopRecording(deliver = true)
            else -> startRecording()
        }
    }

    private fun takePicture() {
        val current = camera ?: return
        // Disabled so a second tap cannot call takePicture again before the first callback. Every
        // outcome leaves this screen, so it is not re-enabled.
        captureButton.isEnabled = false
        val parameters = current.parameters
        // JPEG rotation comes from outputOrientation, so the saved photo matches how the device
        // was held.
        parameters.setRotation(outputOrientation())
        current.parameters = parameters
        // Only the JPEG callback is given; the shutter and raw callbacks are null.
        current.takePicture(null, null) { data, _ ->
            try {
                val file = newOutputFile(".jpg")
                FileOutputStream(file).use { it.write(data) }
                outputFile = file
                onCaptured(file)
            } catch (e: Exception) {
                deliverError(e)
            }
        }
    }

    private fun startRecording() {
        val current = camera ?: return
        try {
            val file = newOutputFile(".mp4")
            val audioDisabled = intent.getBooleanExtra(EXTRA_AUDIO_DISABLED, false)
            // The -1 default, or a quality the camera lacks, falls back to QUALITY_HIGH.
            val quality = intent.getIntExtra(EXTRA_QUALITY_PROFILE, -1)
            val profile = if (quality >= 0 && CamcorderProfile.hasProfile(cameraId, quality)) {
                CamcorderProfile.get(cameraId, quality)
            } else {
                CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH)
            }
            // unlock hands the camera to MediaRecorder. Both the catch below and stopRecording
            // lock it back.
            current.unlock()
            val mediaRecorder = MediaRecorder()
            recorder = mediaRecorder
            mediaRecorder.setCamera(current)
            // The audio source must be set before the output format, so it comes ahead of
            // setVideoSource and the format or profile calls.
            if (!audioDisabled) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA)
            // setProfile also applies the profile's audio settings, so with audio off only the
            // video fields are copied, in MediaRecorder's required order: output format first,
            // then rate and size, then encoder.
            if (audioDisabled) {
                mediaRecorder.setOutputFormat(profile.fileFormat)
                mediaRecorder.setVideoFrameRate(profile.videoFrameRate)
                mediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight)
                mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate)
                mediaRecorder.setVideoEncoder(profile.videoCodec)
            } else {
                mediaRecorder.setProfile(profile)
            }
            // An explicit frame rate or bit rate replaces the profile value only when positive.
            // The builder's -1 keeps the profile.
            intent.getIntExtra(EXTRA_VIDEO_FRAME_RATE, -1).takeIf { it > 0 }?.let { mediaRecorder.setVideoFrameRate(it) }
            intent.getIntExtra(EXTRA_VIDEO_ENCODING_BIT_RATE, -1).takeIf { it > 0 }?.let { mediaRecorder.setVideoEncodingBitRate(it) }
            // With a positive limit, MediaRecorder stops itself and reports MAX_FILESIZE_REACHED,
            // which the listener turns into a delivered video.
            intent.getLongExtra(EXTRA_MAX_ALLOWED_FILE_SIZE, -1L).takeIf { it > 0 }?.let { mediaRecorder.setMaxFileSize(it) }
            mediaRecorder.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    Toast.makeText(this, R.string.ujet_mcam_file_size_limit_reached, Toast.LENGTH_LONG).show()
                    stopRecording(deliver = true)
                }
            }
            mediaRecorder.setOrientationHint(outputOrientation())
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.setPreviewDisplay(Surface(textureView.surfaceTexture))
            // prepare checks the whole configuration. Any failure from unlock onward lands in the
            // catch.
            mediaRecorder.prepare()
            mediaRecorder.start()
            recorder = mediaRecorder
            outputFile = file
            // State switches to recording only after start succeeds, so a failed start leaves the
            // idle controls untouched.
            recording = true
            captureButton.text = STOP_LABEL
            facingButton.isEnabled = false
            recordDuration.base = SystemClock.elapsedRealtime()
            recordDuration.start()
        } catch (e: Exception) {
            // Frees a partly configured recorder and relocks the camera before the error result
            // closes the activity.
            recorder?.release()
            recorder = null
            current.lock()
            Toast.makeText(this, R.string.ujet_mcam_video_capture_unsupported, Toast.LENGTH_LONG).show()
            deliverError(e)
        }
    }

    private fun stopRecording(deliver: Boolean) {
        val mediaRecorder = recorder ?: return
        // Cleared first, so a second call, such as the file-size listener racing a button press,
        // returns at the top.
        recorder = null
        recording = false
        recordDuration.stop()
        captureButton.text = RECORD_LABEL
        facingButton.isEnabled = true
        var stopped = true
        try {
            // stop throws a RuntimeException when nothing usable was recorded. The flag then marks
            // the file as unusable.
            mediaRecorder.stop()
        } catch (e: RuntimeException) {
            // Stopping right after starting records nothing.
            stopped = false
        }
        // release and lock run on every path, so the camera is usable again even when stop failed.
        mediaRecorder.release()
        camera?.lock()
        val file = outputFile
        // When not delivering, only a recording whose stop failed has its file deleted.
        if (!deliver) {
            if (!stopped) file?.delete()
            return
        }
        // A file is returned only when stop succeeded and the file exists. Otherwise it is deleted
        // and an error result closes the activity.
        if (stopped && file != null && file.isFile) {
            onCaptured(file)
        } else {
            file?.delete()
            deliverError(IllegalStateException("Nothing was recorded"))
        }
    }

    /**
     * Returns the file at once with auto-submit, otherwise shows it for review.
     */
    private fun onCaptured(file: File) {
        if (intent.getBooleanExtra(EXTRA_AUTO_SUBMIT, false)) {
            deliverResult(file)
        } else {
            // runOnUiThread runs at once on the UI thread and posts otherwise, so the review can
            // be built from whichever thread a capture callback uses.
            runOnUiThread { showReview(file) }
        }
    }

    private fun showReview(file: File) {
        // The camera is released first because the preview TextureView is removed along with every
        // other view.
        releaseCamera()
        root.removeAllViews()
        if (stillShot) {
            val image = ImageView(this)
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            // A file that will not decode shows a toast but still opens the review with an empty
            // image, so the user can retry or submit.
            if (bitmap == null) {
                Toast.makeText(this, R.string.ujet_mcam_image_preview_error_message, Toast.LENGTH_LONG).show()
            }
            image.setImageBitmap(bitmap)
            root.addView(image, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            val actions = LinearLayout(this)
            actions.gravity = Gravity.CENTER
            // Retry is offered only when allowed, while submit is always present.
            if (intent.getBooleanExtra(EXTRA_ALLOW_RETRY, true)) {
                actions.addView(Button(this).apply {
                    setText(R.string.ujet_evp_retry)
                    setOnClickListener { retry(file) }
                })
            }
            actions.addView(Button(this).apply {
                setText(R.string.ujet_common_submit)
                setOnClickListener { deliverResult(file) }
            })
            root.addView(actions, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        } else {
            val player = EasyVideoPlayer(this)
            player.setCallback(this)
            // The retry label is null when retry is not allowed. The user's choice comes back
            // through onRetry and onSubmit.
            player.setActions(
                if (intent.getBooleanExtra(EXTRA_ALLOW_RETRY, true)) getString(R.string.ujet_evp_retry) else null,
                getString(R.string.ujet_common_submit)
            )
            root.addView(player, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            player.setSource(Uri.fromFile(file))
        }
    }

    private fun retry(file: File) {
        // The rejected file is deleted on both paths, so a retry never leaves it in the save
        // directory.
        file.delete()
        outputFile = null
        if (intent.getBooleanExtra(EXTRA_RETRY_EXITS, false)) {
            setResult(RESULT_CANCELED)
            finish()
        } else {
            // recreate rebuilds the activity from the same intent, so every option applies again
            // to the new attempt.
            recreate()
        }
    }

    private fun deliverResult(file: File) {
        // The result data is a file URI pointing at the saved capture.
        setResult(RESULT_OK, Intent().setData(Uri.fromFile(file)))
        finish()
    }

    private fun deliverError(e: Exception) {
        // Any Throwable is Serializable, so the exception itself travels in the result under
        // ERROR_EXTRA.
        setResult(MaterialCamera.RESULT_ERROR, Intent().putExtra(MaterialCamera.ERROR_EXTRA, e))
        finish()
    }

    private fun newOutputFile(extension: String): File {
        // A missing save_dir extra falls back to the cache directory. If the directory cannot be
        // made, the failure shows up when the caller writes the file inside its try.
        val dir = File(intent.getStringExtra(EXTRA_SAVE_DIR) ?: cacheDir.absolutePath)
        if (!dir.isDirectory) {
            dir.mkdirs()
        }
        val prefix = if (stillShot) "IMG_" else "VID_"
        // Names have the form prefix, yyyyMMdd_HHmmss, extension, so two captures within one
        // second get the same name.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return File(dir, prefix + timestamp + extension)
    }

    /**
     * The preview size closest to the preferred aspect ratio, then to the preferred height.
     */
    private fun choosePreviewSize(sizes: List<Camera.Size>?): Camera.Size? {
        if (sizes.isNullOrEmpty()) return null
        val aspect = intent.getFloatExtra(EXTRA_VIDEO_PREFERRED_ASPECT, -1f)
        val height = intent.getIntExtra(EXTRA_VIDEO_FRAME_HEIGHT, -1)
        // First key: distance from the wanted aspect, or 0 for every size when none is wanted.
        // Second key: distance from the wanted height, or the negated pixel count so the largest
        // size wins. With aspect 1.7778 and height 720 among 1920x1080, 1280x720 and 640x480, the
        // two 16:9 sizes tie, and 1280x720 wins at distance 0.
        return sizes.minWithOrNull(compareBy<Camera.Size> {
            if (aspect > 0) abs(it.width.toFloat() / it.height - aspect) else 0f
        }.thenBy {
            if (height > 0) abs(it.height - height) else -it.width * it.height
        })
    }

    private fun displayOrientation(): Int {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        val degrees = displayRotation()
        // The front preview is mirrored, so the sensor angle and display rotation are added and
        // then negated. A front sensor at 270 with rotation 90 gives (360 - 0) % 360 = 0. A back
        // sensor at 90 with rotation 0 gives 90.
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (360 - (info.orientation + degrees) % 360) % 360
        } else {
            (info.orientation - degrees + 360) % 360
        }
    }

    private fun outputOrientation(): Int {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        val degrees = displayRotation()
        // The saved output is not mirrored, so the front case adds without negating. A front
        // sensor at 270 with rotation 90 gives 0. A back sensor at 90 with rotation 270 gives (90
        // - 270 + 360) % 360 = 180.
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (info.orientation + degrees) % 360
        } else {
            (info.orientation - degrees + 360) % 360
        }
    }

    /**
     * ROTATION_0, and any other value, maps to 0 degrees.
     */
    private fun displayRotation(): Int = when (windowManager.defaultDisplay.rotation) {
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
    }

    override fun onStarted(player: EasyVideoPlayer) {}

    override fun onPaused(player: EasyVideoPlayer) {}

    override fun onPreparing(player: EasyVideoPlayer) {}

    override fun onPrepared(player: EasyVideoPlayer) {}

    /**
     * A playback failure on the review screen ends the activity with an error result, like a
     * capture failure.
     */
    override fun onError(player: EasyVideoPlayer, e: Exception) {
        deliverError(e)
    }

    override fun onCompletion(player: EasyVideoPlayer) {}

    override fun onRetry(player: EasyVideoPlayer, source: Uri) {
        // The player is released before the file is deleted or returned. outputFile is used
        // instead of the URI it passes in.
        player.release()
        outputFile?.let { retry(it) }
    }

    override fun onSubmit(player: EasyVideoPlayer, source: Uri) {
        // Both player callbacks do nothing if outputFile is null.
        player.release()
        outputFile?.let { deliverResult(it) }
    }

    /**
     * MaterialCamera.start writes each of these keys. Where one is missing, each read here falls
     * back to its own default.
     */
    companion object {
        const val EXTRA_ALLOW_RETRY = "allow_retry"
        const val EXTRA_STILL_SHOT = "still_shot"
        const val EXTRA_SAVE_DIR = "save_dir"
        const val EXTRA_AUDIO_DISABLED = "audio_disabled"
        const val EXTRA_ALLOW_CHANGE_CAMERA = "allow_change_camera"
        const val EXTRA_DEFAULT_TO_FRONT_FACING = "default_to_front_facing"
        const val EXTRA_RETRY_EXITS = "retry_exits"
        const val EXTRA_DEFAULT_FLASH_ON = "default_flash_on"
        const val EXTRA_AUTO_RECORD = "auto_record"
        const val EXTRA_QUALITY_PROFILE = "quality_profile"
        const val EXTRA_VIDEO_FRAME_RATE = "video_frame_rate"
        const val EXTRA_VIDEO_FRAME_HEIGHT = "video_frame_height"
        const val EXTRA_VIDEO_PREFERRED_ASPECT = "video_preferred_aspect"
        const val EXTRA_MAX_ALLOWED_FILE_SIZE = "max_allowed_file_size"
        const val EXTRA_VIDEO_ENCODING_BIT_RATE = "video_encoding_bit_rate"
        const val EXTRA_AUTO_SUBMIT = "auto_submit"

        private const val CAPTURE_LABEL = "\u25CF"
        private const val RECORD_LABEL = "\u25CF"
        private const val STOP_LABEL = "\u25A0"
        private const val FACING_LABEL = "\u21BB"
        private const val FLASH_ON_LABEL = "\u26A1"
        private const val FLASH_OFF_LABEL = "\u2715"

        /**
         * Reads the facing from the system's CameraInfo for that index.
         */
        private fun isFront(cameraId: Int): Boolean {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(cameraId, info)
            return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        }

        /**
         * The first camera facing the wanted way, or camera 0 when there is none.
         */
        private fun findCamera(front: Boolean): Int {
            // With back camera 0 and front camera 1, asking for front returns 1 and asking for
            // back returns 0.
            for (id in 0 until Camera.getNumberOfCameras()) {
                if (isFront(id) == front) return id
            }
            return 0
        }
    }
}
