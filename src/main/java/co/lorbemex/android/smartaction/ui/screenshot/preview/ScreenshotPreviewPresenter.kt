/*
 * Drives screenshot capture and sending for the preview dialog. resumeCapture registers the
 * presenter as SmartActionManager's media results listener. It then either shows a held bitmap
 * again or captures one from UjetInternal.lastActivity, falling back to one retry 100 ms later
 * against a call fragment's or the top fragment's activity. The bitmap and the sendInProgress flag
 * are public so the dialog's send handler can read and set them. onMediaResultsReady moves
 * Selected screenshot uploads to Pending, sends them and releases, which dismisses the preview and
 * recycles the bitmap.
 */
package co.lorbemex.android.smartaction.ui.screenshot.preview

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import co.lorbemex.android.common.util.BitmapUtil
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.commons.util.MainLooper
import co.lorbemex.android.data.repository.UploadRepository
import co.lorbemex.android.clean.presentation.psa.PsaPresenter
import co.lorbemex.android.internal.UjetInternal
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.smartaction.MediaResultsListener
import co.lorbemex.android.smartaction.helper.SmartActionResultsDelegate
import co.lorbemex.android.smartaction.manager.SmartActionManager

/**
 * Capture, send and discard screen image action
 */
internal class ScreenshotPreviewPresenter(
    val uploadRepository: UploadRepository?,
    val view: ScreenshotPreviewContract.View
) : ScreenshotPreviewContract.Presenter, MediaResultsListener {

    companion object {

        /**
         * If the dialog is detached by now, completes the action and releases instead of
         * capturing. If no added fragment with an activity is found, it returns without scheduling
         * again, so the preview stays hidden.
         */
        @JvmStatic
        private fun retryCapture(presenter: ScreenshotPreviewPresenter) {
            if (!presenter.view.isActive) {
                SmartActionManager.completeSmartAction("photo")
                presenter.release()
                return
            }

            val callFragment = presenter.view.findCallFragment() ?: presenter.view.findTopFragment()
            val activity = callFragment?.activity
            if (callFragment?.isAdded != true || activity == null) {
                return
            }

            BitmapUtil.captureFromActivity(activity, Handler(Looper.getMainLooper()), object : ScreenshotPreviewBitmapCallback {
                override fun onBitmapCaptured(bitmap: Bitmap) {
                    // Stored before the view check, so a later resumeCapture can show it even if
                    // the dialog was detached when capture finished.
                    presenter.screenshot = bitmap

                    if (presenter.view.isActive) {
                        presenter.view.run {
                            showBitmap(bitmap)
                            setPreviewVisible(true)
                        }
                    }
                }

                override fun onCaptureFailed() {
                    SmartActionManager.completeSmartAction("photo")
                    presenter.release()
                }
            })
        }

    }

    /**
     * Held until release recycles it; the dialog's send handler reads it to save the temp image.
     */
    var screenshot: Bitmap? = null
    /**
     * Set by the dialog's send handler to ignore repeat taps; this class never resets it.
     */
    var sendInProgress = false

    /**
     * Returns without releasing when no Selected screenshot exists, so in that case the preview
     * stays open.
     */
    override fun onMediaResultsReady() {
        val uploadRepo = uploadRepository ?: return

        val lastStatus = MediaFile.Status.Selected
        val currentStatus = MediaFile.Status.Pending
        val type = MediaFile.Type.Screenshot

        uploadRepo.apply {
            loadFromPrefs()
            if (filterByStatusAndType(lastStatus, type).isEmpty()) {
                Logger.debug("No screenshot to send")
                return
            }

            // Set media status
            loadFromPrefs()
            // Only Selected screenshot entries become Pending; photos and entries in other states
            // are left unchanged.
            mediaFiles.filter { it.type == type && it.status == lastStatus }.forEach {
                it.status = currentStatus
            }
            persist()
        }

        // The cast throws ClassCastException if resultCallback holds something other than a
        // PsaPresenter; null passes through.
        SmartActionResultsDelegate.sendMedia(type, false, SmartActionManager.resultCallback as PsaPresenter?)
        release()
    }

    private fun scheduleCapture() {
        // Makes a single delayed attempt on the main looper; the posted lambda keeps the presenter
        // reachable until it runs.
        MainLooper.postDelayed(
            {
                retryCapture(this@ScreenshotPreviewPresenter)
            },
            CAPTURE_TICK_MS
        )
    }

    /**
     * Calling this again after the bitmap is cleared only repeats the dismiss check, because
     * screenshot is then null.
     */
    fun release() {
        if (view.isActive) {
            view.dismissPreview()
        }

        screenshot?.recycle()
        screenshot = null
    }

    fun resumeCapture() {
        // Without an upload repository the send handler cannot store anything, so the action is
        // completed and the preview is closed at once.
        if (uploadRepository == null) {
            SmartActionManager.completeSmartAction("photo")
            release()
            return
        }

        // Set again on every resume; the dialog's onDestroy clears it.
        SmartActionManager.mediaResultsListener = this

        val captured = screenshot
        // A held bitmap is shown again instead of capturing, so a resume after a successful
        // capture keeps the same image.
        if (captured != null) {
            if (view.isActive) {
                view.run {
                    showBitmap(captured)
                    setPreviewVisible(true)
                }
            }
        } else {
            if (view.isActive) {
                // Hidden until a bitmap arrives, so no earlier image stays visible.
                view.setPreviewVisible(false)
            }

            val activity = UjetInternal.lastActivity
            if (activity != null) {
                BitmapUtil.captureFromActivity(activity, Handler(Looper.getMainLooper()), object : ScreenshotPreviewBitmapCallback {
                    override fun onBitmapCaptured(bitmap: Bitmap) {
                        screenshot = bitmap

                        if (view.isActive) {
                            view.run {
                                showBitmap(bitmap)
                                setPreviewVisible(true)
                            }
                        }
                    }

                    override fun onCaptureFailed() {
                        SmartActionManager.completeSmartAction("photo")
                        release()
                    }
                })
            } else {
                // With no last activity there is nothing to capture yet, so one retry is posted
                // after CAPTURE_TICK_MS.
                scheduleCapture()
            }
        }
    }

}

/**
 * Delay in milliseconds for the single retry that scheduleCapture posts.
 */
private const val CAPTURE_TICK_MS = 100L
