package co.lorbemex.android.libs.materialcamera.util

import android.content.Context
import android.content.res.Configuration
import android.view.Surface
import android.view.WindowManager

/**
 * Orientation of the device in degrees (0, 90, 180 or 270), measured from the device's natural
 * orientation, and checks on it.
 */
object Degrees {

    private const val DEGREES_0 = 0
    private const val DEGREES_90 = 90
    private const val DEGREES_180 = 180
    private const val DEGREES_270 = 270

    /**
     * The display rotation in degrees, counted from portrait. On a device whose natural
     * orientation is landscape, such as many tablets, 90 degrees is added so that landscape
     * still reads as 90 or 270. A null context reads as 0.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getOrientation(context: Context?): Int {
        val windowManager =
            context?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return DEGREES_0
        val degrees = when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> DEGREES_90
            Surface.ROTATION_180 -> DEGREES_180
            Surface.ROTATION_270 -> DEGREES_270
            else -> DEGREES_0
        }
        val configOrientation = context.resources.configuration.orientation
        val naturalLandscape =
            (isPortrait(degrees) && configOrientation == Configuration.ORIENTATION_LANDSCAPE) ||
                (isLandscape(degrees) && configOrientation == Configuration.ORIENTATION_PORTRAIT)
        return if (naturalLandscape) (degrees + DEGREES_90) % 360 else degrees
    }

    @JvmStatic
    fun isLandscape(orientation: Int): Boolean =
        orientation == DEGREES_90 || orientation == DEGREES_270

    @JvmStatic
    fun isPortrait(orientation: Int): Boolean =
        orientation == DEGREES_0 || orientation == DEGREES_180
}
