/*
 * Copies an activity window's pixels into a full-size ARGB bitmap through PixelCopy, then passes
 * either the bitmap or a failure to the callback on the given handler's thread.
 */
package co.lorbemex.android.common.util

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.view.PixelCopy
import co.lorbemex.android.smartaction.ui.screenshot.preview.ScreenshotPreviewBitmapCallback

/**
 * Captures what an activity shows.
 */
object BitmapUtil {

    /**
     * Copies the pixels of [activity]'s window into a bitmap and passes it to [callback] on
     * [handler]'s thread.
     */
    @JvmStatic
    fun captureFromActivity(activity: Activity, handler: Handler, callback: ScreenshotPreviewBitmapCallback) {
        val window = activity.window
        val decorView = window?.decorView
        // A missing or zero-sized decor view can't back a bitmap, since createBitmap rejects a
        // zero width or height.
        if (decorView == null || decorView.width <= 0 || decorView.height <= 0) {
            handler.post { callback.onCaptureFailed() }
            return
        }
        val bitmap = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
        try {
            PixelCopy.request(window, bitmap, { result ->
                if (result == PixelCopy.SUCCESS) {
                    callback.onBitmapCaptured(bitmap)
                } else {
                    callback.onCaptureFailed()
                }
            }, handler)
        } catch (e: IllegalArgumentException) {
            // PixelCopy throws this when the window has no surface yet; the failure is posted on
            // handler like the other outcomes.
            handler.post { callback.onCaptureFailed() }
        }
    }
}
