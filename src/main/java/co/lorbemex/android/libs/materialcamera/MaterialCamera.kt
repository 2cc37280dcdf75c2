package co.lorbemex.android.libs.materialcamera

import android.content.Intent
import androidx.fragment.app.Fragment

/**
 * Builds and starts the in-app camera ([CaptureActivity]) for a fragment. The result comes back
 * to the fragment's onActivityResult: RESULT_OK with the captured file's URI as data, or
 * [RESULT_ERROR] with the failure in the "mcam_error" extra. A still shot is taken unless
 * [stillShot] is set to false, in which case a video is recorded.
 */
class MaterialCamera(private val fragment: Fragment) {

    /** Whether the review screen offers to capture again. */
    var allowRetry: Boolean = true

    /** A photo when true, a video when false. */
    var stillShot: Boolean = true

    /** Directory of the captured file; the app's cache directory when null. */
    var saveDir: String? = null

    /** Records video without sound. */
    var audioDisabled: Boolean = false

    /** Whether the user may switch between the front and back cameras. */
    var allowChangeCamera: Boolean = true

    var defaultToFrontFacing: Boolean = false

    /** Whether retrying from the review screen closes the camera instead of capturing again. */
    var retryExits: Boolean = false

    var defaultFlashOn: Boolean = false

    /** Starts recording as soon as the camera is ready. */
    var autoRecord: Boolean = false

    /** CamcorderProfile quality of a video, or -1 for the highest. */
    var qualityProfile: Int = -1

    var videoFrameRate: Int = -1

    /** Preferred height of the preview and video frames, or -1 for any. */
    var videoFrameHeight: Int = -1

    /** Preferred width over height of the preview and video frames, or -1 for any. */
    var videoPreferredAspect: Float = -1f

    /** Largest video in bytes; recording stops there. -1 for no limit. */
    var maxAllowedFileSize: Long = -1L

    private var videoEncodingBitRate: Int = -1
    private var autoSubmit: Boolean = false

    fun videoEncodingBitRate(bitRate: Int): MaterialCamera {
        videoEncodingBitRate = bitRate
        return this
    }

    /** Returns the capture at once, without the review screen. */
    fun autoSubmit(autoSubmit: Boolean): MaterialCamera {
        this.autoSubmit = autoSubmit
        return this
    }

    fun start(requestCode: Int) {
        val context = fragment.requireContext()
        val intent = Intent(context, CaptureActivity::class.java)
            .putExtra(CaptureActivity.EXTRA_ALLOW_RETRY, allowRetry)
            .putExtra(CaptureActivity.EXTRA_STILL_SHOT, stillShot)
            .putExtra(CaptureActivity.EXTRA_SAVE_DIR, saveDir ?: context.cacheDir.absolutePath)
            .putExtra(CaptureActivity.EXTRA_AUDIO_DISABLED, audioDisabled)
            .putExtra(CaptureActivity.EXTRA_ALLOW_CHANGE_CAMERA, allowChangeCamera)
            .putExtra(CaptureActivity.EXTRA_DEFAULT_TO_FRONT_FACING, defaultToFrontFacing)
            .putExtra(CaptureActivity.EXTRA_RETRY_EXITS, retryExits)
            .putExtra(CaptureActivity.EXTRA_DEFAULT_FLASH_ON, defaultFlashOn)
            .putExtra(CaptureActivity.EXTRA_AUTO_RECORD, autoRecord)
            .putExtra(CaptureActivity.EXTRA_QUALITY_PROFILE, qualityProfile)
            .putExtra(CaptureActivity.EXTRA_VIDEO_FRAME_RATE, videoFrameRate)
            .putExtra(CaptureActivity.EXTRA_VIDEO_FRAME_HEIGHT, videoFrameHeight)
            .putExtra(CaptureActivity.EXTRA_VIDEO_PREFERRED_ASPECT, videoPreferredAspect)
            .putExtra(CaptureActivity.EXTRA_MAX_ALLOWED_FILE_SIZE, maxAllowedFileSize)
            .putExtra(CaptureActivity.EXTRA_VIDEO_ENCODING_BIT_RATE, videoEncodingBitRate)
            .putExtra(CaptureActivity.EXTRA_AUTO_SUBMIT, autoSubmit)
        fragment.startActivityForResult(intent, requestCode)
    }

    companion object {
        /** Result code of a failed capture; the failure is in [ERROR_EXTRA]. */
        const val RESULT_ERROR = android.app.Activity.RESULT_FIRST_USER

        const val ERROR_EXTRA = "mcam_error"
    }
}
