/*
 * Helpers for views: unit conversion, drawable and bitmap building, theme colour lookup, window
 * insets and typeface loading. Most calls are stateless, apart from findFont, which fills a shared
 * map so that each typeface it finds is created once and handed back on later calls. Insets
 * helpers read Build.VERSION.SDK_INT and return zero insets below API 30.
 */
package co.lorbemex.android.ui.util

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Insets
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager

import androidx.annotation.ColorRes
import androidx.core.content.res.ResourcesCompat

import java.io.File

import kotlin.math.roundToInt

object DesignUtil {
    /**
     * Font cache shared by every findFont call. Asset hits are keyed by bare file name, and
     * res/font hits by the full requested path. A null result from the resource lookup is stored
     * as well, and containsKey then returns that null without searching again.
     */
    private val cachedFontMap: MutableMap<String, Typeface?> = HashMap()

    @JvmStatic
    fun getBitmapFromDrawable(drawable: Drawable?): Bitmap? {
        // A null drawable gives a null bitmap instead of an exception.
        if (drawable == null) {
            return null
        }

        // Return BitmapDrawable directly
        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        }

        // A ColorDrawable has no intrinsic size, so it gets a small fixed one
        val width: Int
        val height: Int
        // Other drawables use their intrinsic size. Many shape drawables report -1, createBitmap
        // throws for sizes under 1, and the catch below then returns null.
        if (drawable is ColorDrawable) {
            width = COLOR_DRAWABLE_DIMENSION
            height = COLOR_DRAWABLE_DIMENSION
        } else {
            width = drawable.intrinsicWidth
            height = drawable.intrinsicHeight
        }

        return try {
            val bitmap: Bitmap = if (drawable is ColorDrawable) {
                Bitmap.createBitmap(COLOR_DRAWABLE_DIMENSION,
                        COLOR_DRAWABLE_DIMENSION, BITMAP_CONFIG)
            } else {
                Bitmap.createBitmap(width, height, BITMAP_CONFIG)
            }
            val canvas = Canvas(bitmap)
            // Bounds must match the canvas, or the drawable paints at whatever bounds it last had.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    @JvmStatic
    fun getStateListDrawable(normalDrawable: Drawable,
                             focusDrawable: Drawable): StateListDrawable {
        val stateListDrawable = StateListDrawable()
        // State entries are matched in order and the first match wins, so a pressed or focused
        // view shows focusDrawable even though it is also enabled.
        stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), focusDrawable)
        stateListDrawable.addState(intArrayOf(android.R.attr.state_focused), focusDrawable)
        stateListDrawable.addState(intArrayOf(android.R.attr.state_enabled), normalDrawable)
        return stateListDrawable
    }

    @JvmStatic
    fun getColorStateList(normal: Int, pressed: Int): ColorStateList {
        val states = arrayOf(
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_enabled)
        )
        // Colours pair by index with states, so pressed and focused both map to pressed. For
        // example, a focused, enabled view matches the second entry before reaching state_enabled.
        val colors = intArrayOf(pressed, pressed, normal)
        return ColorStateList(states, colors)
    }

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Float {
        // Scales by the display density. At density 2.0, 8dp gives 16f px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
    }

    @JvmStatic
    fun findFont(context: Context, fontAssetUrl: String?, fallbackFontUrl: String?, defaultTypeface: Typeface? = null): Typeface? {
        // A null or empty request skips the cache and asset search, so the default is returned at
        // once.
        if (fontAssetUrl.isNullOrEmpty()) return defaultTypeface ?: Typeface.DEFAULT

        // File name of the fallback, used only as its cache key when the fallback asset is the one
        // loaded.
        val staticFontName = fallbackFontUrl?.let { if (it.isNotEmpty()) File(it).name else "" } ?: ""
        val fontName = File(fontAssetUrl).name
        // The lookup uses the bare file name first, so two paths ending in the same name share one
        // cached typeface.
        if (cachedFontMap.containsKey(fontName)) {
            return cachedFontMap[fontName]
        }
        if (cachedFontMap.containsKey(fontAssetUrl)) {
            return cachedFontMap[fontAssetUrl]
        }
        try {
            // Look up the font in the assets folder.
            val assetManager = context.resources.assets

            // Check path
            val iconFontPath = assetManager.list("")?.toList()
            // The asset root listing must contain the full requested string, while the typeface is
            // loaded by bare file name.
            if (iconFontPath?.contains(fontAssetUrl) == true) {
                val typeface = Typeface.createFromAsset(context.assets, fontName)
                cachedFontMap[fontName] = typeface
                return typeface
            }

            // Check from 'fonts' folder
            val fontsList = assetManager.list("fonts")?.toList()
            if (fontsList?.contains(fontName) == true) {
                // Asset folders are searched in fixed order: root, then fonts, then iconfonts,
                // then the fallback. The first folder holding the name wins.
                val typeface = Typeface.createFromAsset(context.assets, String.format("fonts/%s", fontName))
                cachedFontMap[fontName] = typeface
                return typeface
            }

            // Check from 'iconfonts' folder
            val iconFontsList = assetManager.list("iconfonts")?.toList()
            if (iconFontsList?.contains(fontName) == true) {
                val typeface = Typeface.createFromAsset(context.assets, String.format("iconfonts/%s", fontName))
                cachedFontMap[fontName] = typeface
                return typeface
            }

            // The fallback is tried only after all three folders miss, and only if its exact path
            // is listed at the asset root.
            if (!fallbackFontUrl.isNullOrEmpty()) {
                // Check StaticFont path

                val staticFontPath = assetManager.list("")?.toList()
                if (staticFontPath?.contains(fallbackFontUrl) == true) {
                    val typeface = Typeface.createFromAsset(context.assets, fallbackFontUrl)
                    // Stored under the fallback's own file name, so a later call with the same
                    // fontAssetUrl misses the cache and searches again.
                    cachedFontMap[staticFontName] = typeface
                    return typeface
                }
            }
        } catch (ex: Exception) {
            // Ignore this
        }

        // Try to load font from the SDK resources
        try {
            // Handles paths like "res/font/title_bold.ttf": "title_bold.ttf" becomes "title_bold"
            // and is looked up as a font resource. A name without a dot makes substring throw, and
            // the catch then falls through to the default.
            if (fontAssetUrl.startsWith("res/font/")) {
                val fontResourceName = fontName.substring(0, fontName.indexOf("."))
                val identifier = context.resources.getIdentifier(fontResourceName, "font", context.packageName)

                // getIdentifier returns 0 when no resource has that name.
                if (identifier > 0) {
                    val typeface = ResourcesCompat.getFont(context, identifier)
                    cachedFontMap[fontAssetUrl] = typeface
                    return typeface
                }
            }
        } catch (ex: Exception) {
            // Ignore this
        }

        return defaultTypeface ?: Typeface.DEFAULT
    }

    @JvmStatic
    fun spToPx(context: Context, sp: Float): Int {
        val fontScale = context.resources.displayMetrics.scaledDensity
        // Uses the font scale, so user text-size settings apply. At scaledDensity 3.0, 14sp gives
        // 42px.
        return (sp * fontScale).roundToInt()
    }

    @JvmStatic
    fun pxToSp(context: Context, px: Float): Int {
        val fontScale = context.resources.displayMetrics.scaledDensity
        // Inverse of spToPx, rounded: 42px at scaledDensity 3.0 gives 14.
        return (px / fontScale).roundToInt()
    }

    @JvmStatic
    fun getDisplayMetrics(context: Context): DisplayMetrics {
        val displayMetrics = DisplayMetrics()
        // Taken from the application context's window manager, so it reflects the default display
        // rather than a particular window.
        val display = (context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        display.getMetrics(displayMetrics)
        return displayMetrics
    }

    /**
     * Get the keyboard insets of the IME.
     *
     * Note that it's always `Insets.of(0, 0, 0, 0)` for devices running an OS below Android R (SDK_INT < 30).
     */
    fun getImeInsets(context: Context, anchor: View? = null): Insets {
        return if (Build.VERSION.SDK_INT >= 30) {
            (anchor?.rootWindowInsets ?: run {
                val activity = context as? Activity
                activity?.window?.decorView?.rootWindowInsets ?: return Insets.NONE
            }).run {
                try {
                    // ime() gives the area the on-screen keyboard covers. It is all zeros while
                    // the keyboard is hidden.
                    getInsets(WindowInsets.Type.ime())
                } catch (e: Exception) {
                    return Insets.NONE
                }
            }
        } else {
            Insets.of(0, 0, 0, 0)
        }
    }

    /**
     * Returns the dimension in pixels of the given resource ID.
     *
     * @param context the context to get the resources.
     * @param id the resource ID to get its associated dimension.
     */
    fun getDimensionPixelSize(context: Context, id: Int): Int {
        return context.resources.getDimensionPixelSize(id)
    }

    @JvmStatic
    fun resolveColor(context: Context, attr: Int): Int {
        // Falls back to 0 when the theme has no colour for attr.
        return resolveColor(context, attr, 0)
    }

    /**
     * Resolve the color value of the given attr.
     *
     * @param context the context to get the resources.
     * @param attr Your required attribute id.
     * @return The color for this attribute.
     */
    fun resolveColor(context: Context, attr: Int, defaultValue: Int): Int {
        val typedArray = context.theme.obtainStyledAttributes(intArrayOf(attr))
        try {
            return typedArray.getColor(0, defaultValue)
        } finally {
            // Recycled in finally, so the TypedArray is released even when getColor throws.
            typedArray.recycle()
        }
    }

    /**
     * Get the system bar insets.
     */
    fun getSystemBarInsets(context: Context): Insets {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getRectSize(Rect())

        return if (Build.VERSION.SDK_INT >= 30) {
            val windowMetrics = windowManager.currentWindowMetrics
            // Ignoring visibility means hidden status and navigation bars still count, and display
            // cutouts are merged in via the or of the type masks.
            return windowMetrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
        } else {
            Insets.of(0, 0, 0, 0)
        }
    }

    /**
     * Get the color value of the given color id.
     *
     * @param context the context to get color with given resources.
     * @param colorId required color id.
     *
     * @return the color value.
     */
    @JvmStatic
    fun getColor(context: Context, @ColorRes colorId: Int): Int {
        return context.getColor(colorId)
    }

    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Float {
        // Int overload: widens dp to Float and reuses the Float conversion.
        return dpToPx(context, dp.toFloat())
    }

    /**
     * Create a drawable for normal state with given colors.
     */
    @JvmStatic
    fun createRoundedRectangleDrawable(color: Int, borderColor: Int, borderThickness: Int, cornerRadius: Float): Drawable {
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        drawable.setColor(color)
        // borderThickness is in pixels. A thickness of 0 draws no visible border.
        drawable.setStroke(borderThickness, borderColor)
        // The radius is in pixels and applies to all four corners.
        drawable.cornerRadius = cornerRadius
        return drawable
    }

    /*
     * Width and height of the bitmap created for a ColorDrawable
     */
    private const val COLOR_DRAWABLE_DIMENSION: Int = 2

    /**
     * ARGB_8888 keeps an alpha channel, so transparent areas of a drawable stay transparent in the
     * bitmap.
     */
    private val BITMAP_CONFIG = Bitmap.Config.ARGB_8888
}
