/*
 * Decides how far text may grow from the system font scale and from how far the screen density has
 * been raised above the device's stable density, and answers several yes/no checks about those two
 * values. The values read from the current configuration are compared with last-saved copies in a
 * private SharedPreferences file to tell when the user changed them. Two public flags are shared
 * mutable state that change the results of the limit checks. Nothing is cached in memory, so each
 * call reads the configuration and preferences again.
 */
package co.lorbemex.android.commons.util

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.util.DisplayMetrics

object ResizeTextAccessibilityUtil {
    private const val SHARED_PREFERENCE_KEY = "co.lorbemex.android.preferences.app.internal_data"
    private const val RESIZE_FONT_SIZE_KEY = "resize_font_size"
    private const val RESIZE_DISPLAY_SIZE_KEY = "resize_display_size"
    private const val DEFAULT_FONT_SIZE = 0f

    // When the font size or display size exceeds its max value, we reduce the font size
    private const val FONT_SIZE_WITH_MAX_DISPLAY_SIZE = 1.5f
    private const val FONT_SIZE_WITH_MEDIUM_DISPLAY_SIZE = 1.6f
    private const val FONT_SIZE_WITH_MIN_DISPLAY_SIZE = 1.8f

    const val MAX_FONT_SIZE = 2.0f
    const val FONT_DISPLAY_SIZE_TO_HIDE_ICON = 2.75f

    private const val MIN_FONT_SIZE = 1.0f
    private const val MAX_DISPLAY_SIZE = 1.2f
    private const val MEDIUM_DISPLAY_SIZE = 1.1f
    private const val MIN_DISPLAY_SIZE = 1.0f
    private const val FONT_SIZE_SUFFIX = 0.0001f

    /**
     * Mutable process-wide value that is never stored in preferences, so it resets whenever the
     * object is reloaded.
     */
    var chatTimestampFontSize: Float = 0f

    /**
     * When true, isFontSizeExceededLimit always returns true and isFontAndDisplaySizeMaxedOut uses
     * the lower 1.5 / 1.2 thresholds.
     */
    var isFontSizeAdjustedAfterExceeding: Boolean = false
    var isFontSizeAdjustedAfterShrunken: Boolean = false

    private fun getCachedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(
            SHARED_PREFERENCE_KEY,
            Context.MODE_PRIVATE
        )
    }

    /**
     * A fresh preference file yields 0 for both cached values, so any positive current value reads
     * as changed.
     */
    private fun getCachedFontSize(context: Context): Float {
        return getCachedPreferences(context)
            .getFloat(RESIZE_FONT_SIZE_KEY, DEFAULT_FONT_SIZE)
    }

    private fun getCachedDisplaySize(context: Context): Float {
        return getCachedPreferences(context)
            .getFloat(RESIZE_DISPLAY_SIZE_KEY, DEFAULT_FONT_SIZE)
    }

    /**
     * Falls back to 0 when no configuration is available, which makes isFontSizeShrunkenBelowLimit
     * report true.
     */
    private fun getFontScale(context: Context): Float {
        return context.resources.configuration?.fontScale ?: 0f
    }

    /**
     * Ratio of the current density to the stable one, so 1.0 means the default display size; for
     * example 480 / 420 gives about 1.14.
     */
    fun getDisplayDensityScaleFactor(context: Context): Float {
        return context.resources.displayMetrics.densityDpi /
            DisplayMetrics.DENSITY_DEVICE_STABLE.toFloat()
    }

    /**
     * Plain sum of both scales; for example a font scale of 1.5 with a ratio of 1.25 gives 2.75.
     */
    fun getFontAndDisplaySize(context: Context): Float {
        val currentFontSize = getFontScale(context)
        val currentDisplaySize = getDisplayDensityScaleFactor(context)
        return currentFontSize + currentDisplaySize
    }

    private fun isFontSizeIncreased(context: Context) = getFontScale(context) > 1

    private fun isDisplaySizeIncreased(context: Context) =
        getDisplayDensityScaleFactor(
            context
        ) > MIN_DISPLAY_SIZE

    /**
     * Acts as a minimum: font scale 1.7 with a cap of 1.5 returns 1.5, and 1.3 with the same cap
     * returns 1.3.
     */
    private fun getMaxFontSize(currentFontSize: Float, maxFontSize: Float) =
        if (currentFontSize >= maxFontSize) {
            maxFontSize
        } else {
            currentFontSize
        }

    /**
     * A larger display ratio gives a lower cap: 1.15 falls in the second branch, so the cap is
     * 1.6. Only the first test is inclusive, so a ratio of exactly 1.1 gets the 1.8 cap and
     * exactly 1.0 gets 2.0.
     */
    fun getMaxFontSize(context: Context): Float {
        val currentFontSize = getFontScale(context)
        val currentDisplaySize = getDisplayDensityScaleFactor(context)
        return when {
            currentDisplaySize >= MAX_DISPLAY_SIZE ->
                getMaxFontSize(currentFontSize, FONT_SIZE_WITH_MAX_DISPLAY_SIZE)
            currentDisplaySize > MEDIUM_DISPLAY_SIZE ->
                getMaxFontSize(currentFontSize, FONT_SIZE_WITH_MEDIUM_DISPLAY_SIZE)
            currentDisplaySize > MIN_DISPLAY_SIZE ->
                getMaxFontSize(currentFontSize, FONT_SIZE_WITH_MIN_DISPLAY_SIZE)
            else -> getMaxFontSize(currentFontSize, MAX_FONT_SIZE)
        }
    }

    /**
     * Floats are compared exactly, so a font size saved with the suffix never matches the live
     * scale.
     */
    fun isResizeAccessibilityConfigUpdated(context: Context): Boolean {
        return getCachedFontSize(
            context
        ) != getFontScale(context) ||
            getCachedDisplaySize(context) != getDisplayDensityScaleFactor(
                context
            )
    }

    fun saveResizeAccessibilityConfig(
        context: Context,
        fontSize: Float,
        displaySize: Float,
        addSuffix: Boolean = true
    ) {
        // With addSuffix the stored value is 0.0001 above fontSize, so saving the current scale
        // still leaves isResizeAccessibilityConfigUpdated returning true.
        val fontSizeToStore =
            if (addSuffix) {
                fontSize + FONT_SIZE_SUFFIX
            } else {
                fontSize
            }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        getCachedPreferences(context)
            .edit()
            .putFloat(RESIZE_FONT_SIZE_KEY, fontSizeToStore)
            .putFloat(RESIZE_DISPLAY_SIZE_KEY, displaySize)
            .apply()
    }

    fun isLargeTextAccessibilityEnabled(context: Context): Boolean {
        return isFontSizeIncreased(
            context
        ) ||
            isDisplaySizeIncreased(context)
    }

    /**
     * Without the flag, the display ratio must be strictly above 1.2, so a ratio of exactly 1.2
     * with font scale 2.0 is not maxed out.
     */
    fun isFontAndDisplaySizeMaxedOut(context: Context): Boolean {
        return if (isFontSizeAdjustedAfterExceeding) {
            getFontScale(context) >= FONT_SIZE_WITH_MAX_DISPLAY_SIZE &&
                getDisplayDensityScaleFactor(context) >= MAX_DISPLAY_SIZE
        } else {
            getFontScale(context) >= MAX_FONT_SIZE &&
                getDisplayDensityScaleFactor(context) > MAX_DISPLAY_SIZE
        }
    }

    /**
     * Font scale 2.0 with ratio 1.05 passes the first pair, and 1.1 with 1.25 passes the second;
     * 1.3 with exactly 1.2 passes neither.
     */
    fun isFontSizeExceededLimit(context: Context): Boolean {
        return isFontSizeAdjustedAfterExceeding ||
            (
                getFontScale(context) >= MAX_FONT_SIZE &&
                    getDisplayDensityScaleFactor(context) > MIN_DISPLAY_SIZE
                ) ||
            (
                getFontScale(context) > MIN_FONT_SIZE &&
                    getDisplayDensityScaleFactor(context) > MAX_DISPLAY_SIZE
                )
    }

    /**
     * Either value alone below 1.0 is enough; for example a font scale of 0.85 at the default
     * display size returns true.
     */
    fun isFontSizeShrunkenBelowLimit(context: Context): Boolean {
        return isFontSizeAdjustedAfterShrunken ||
            getFontScale(context) < MIN_FONT_SIZE ||
            getDisplayDensityScaleFactor(context) < MIN_DISPLAY_SIZE
    }
}
