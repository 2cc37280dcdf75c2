/*
 * Resolves theme resource names for colors and drawables into resource IDs, then applies them as
 * backgrounds, borders, padding, corner radii, typefaces, text colors and text sizes. The targets
 * are plain views, text fields, two button types, image views and menu items. Nearly every styling
 * method first turns a name into an ID through the cached lookups and treats 0 as "not
 * configured", skipping that property and leaving the view as it was. The two cache maps are
 * shared state of the singleton and keep every result, misses included, for the life of the
 * process. Radius and size values arrive as numeric strings and are parsed where they are used.
 */
package co.lorbemex.android.ui.util

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.MetricAffectingSpan
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat

import co.lorbemex.android.modulemanager.common.ui.domain.BorderStyle
import co.lorbemex.android.modulemanager.common.ui.domain.FontStyle
import co.lorbemex.android.ui.UiResourceIds
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler

import com.google.android.material.button.MaterialButton
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily

/**
 * Holds no state other than the two name-to-ID caches below.
 */
object StyleUtil {

    /**
     * Matches what Resources.getIdentifier returns when no resource matches, so a failed lookup
     * and a null name both compare equal to it.
     */
    const val RESOURCE_NOT_FOUND = 0
    /**
     * Keyed by the raw name, null included, and never cleared. A name that failed once keeps
     * resolving to 0, and the key ignores which Context did the first lookup.
     */
    private val cachedColorResIds = mutableMapOf<String?, Int>()
    /**
     * Follows the same caching rules as the color map, for drawable names.
     */
    private val cachedDrawableResIds = mutableMapOf<String?, Int>()

    /**
     * Insets the card's content so it clears the border and the rounded corners. Example: the
     * border width converts to 2 px, radiusPixel is 30 and 16 dp converts to 32 px. With an image,
     * top is 30/5 + 2/2 = 7 and bottom is min(2 + 10, 2 + 32) = 12. Without one, top is 2 and
     * bottom is min(2 + 15, 34) = 17.
     */
    fun applyPaddingToCardLayout(
        context: Context,
        radiusPixel: Float,
        ujetStyle: UjetStyle,
        cardBorderStyle: BorderStyle?,
        cardLayout: View,
        hasImage: Boolean
    ) {
        // Border padding counts only when the border color name resolves; a width alone adds
        // nothing.
        val borderResId = getColorResIdByName(context, cardBorderStyle?.color)
        val borderPadding =
            if (borderResId == RESOURCE_NOT_FOUND) {
                0
            } else {
                // A missing width falls back to 0 dp, so a resolved color with no width still
                // gives 0 padding.
                ujetStyle.dpToPx(cardBorderStyle?.width?.toFloat() ?: 0f).toInt()
            }
        // The image variant adds a fifth of the radius at the top and uses a third rather than
        // half at the bottom. Both bottom values are capped at the border plus 16 dp.
        if (hasImage) {
            cardLayout.setPaddingRelative(
                borderPadding,
                (radiusPixel / 5).toInt() + borderPadding / 2,
                borderPadding,
                (borderPadding + (radiusPixel / 3).toInt()).coerceAtMost(
                    borderPadding + ujetStyle.dpToPx(16f).toInt()
                )
            )
        } else {
            cardLayout.setPaddingRelative(
                borderPadding,
                borderPadding,
                borderPadding,
                (borderPadding + (radiusPixel / 2).toInt()).coerceAtMost(
                    borderPadding + ujetStyle.dpToPx(16f).toInt()
                )
            )
        }
    }

    /**
     * Resolves the background color name through the cache and delegates to the ID-based builder.
     */
    private fun getBackgroundDrawable(
        context: Context,
        backgroundColorName: String?,
        radius: String?,
        borderStyle: BorderStyle?
    ): GradientDrawable {
        return getBackgroundDrawable(
            context,
            getColorResIdByName(context, backgroundColorName),
            radius,
            borderStyle
        )
    }

    /**
     * Builds a new GradientDrawable on each call. The fill is set only for a resolved color, so an
     * unknown name leaves the shape unfilled. The radius is read as dp and converted to pixels,
     * and it must parse as a float or toFloat throws.
     */
    private fun getBackgroundDrawable(
        context: Context,
        @ColorRes bgColorResId: Int,
        radius: String?,
        borderStyle: BorderStyle?
    ): GradientDrawable {
        val backgroundDrawable = GradientDrawable()
        if (bgColorResId != RESOURCE_NOT_FOUND) {
            backgroundDrawable.setColor(ContextCompat.getColor(context, bgColorResId))
        }
        radius?.let {
            val radiusPixels = DesignUtil.dpToPx(context, radius.toFloat())
            backgroundDrawable.cornerRadius = radiusPixels
        }

        // The stroke needs both a resolved border color and a non-null width; if either is missing
        // the drawable gets no border. The converted pixel width is truncated, so 1.5 px becomes
        // 1.
        val borderResId = getColorResIdByName(context, borderStyle?.color)
        if (borderResId != RESOURCE_NOT_FOUND && borderStyle != null) {
            val borderWidth = borderStyle.width
            borderWidth?.let {
                val borderWidthInPx = DesignUtil.dpToPx(context, it.toFloat()).toInt()
                backgroundDrawable.setStroke(
                    borderWidthInPx,
                    ContextCompat.getColor(context, borderResId)
                )
            }
        }
        return backgroundDrawable
    }

    /**
     * Checks the cache first. A null name is stored under the null key with 0 and never reaches
     * Resources.
     */
    fun getColorResIdByName(
        context: Context,
        colorName: String?
    ): Int {
        // The elvis branch runs the lookup only when the map has no entry. A stored 0 is a
        // non-null Int, so misses are also served from the cache.
        return cachedColorResIds[colorName] ?: run {
            val colorResId = colorName?.let {
                getResIdByName(context, colorName, "color")
            } ?: RESOURCE_NOT_FOUND
            cachedColorResIds[colorName] = colorResId
            colorResId
        }
    }

    fun getDrawableResIdByName(context: Context, drawableName: String?): Int {
        return cachedDrawableResIds[drawableName] ?: run {
            val drawableResId =
                drawableName?.let {
                    getResIdByName(context, drawableName, "drawable")
                } ?: RESOURCE_NOT_FOUND
            cachedDrawableResIds[drawableName] = drawableResId
            drawableResId
        }
    }

    /**
     * Get a resource ID by resource name.
     *
     * @param context      Context used to retrieve app information for the theme package
     * @param resourceName Resource name (e.g., "ujet_agent_name", "@color/general",
     * "@drawable/ic_send"), or null
     * @param resourceType Resource type (e.g., "style", "color", "drawable", etc)
     * @return Resource ID if found, 0 otherwise
     */
    private fun getResIdByName(context: Context, resourceName: String?, resourceType: String): Int {
        // This early return covers callers that pass a nullable color name straight through, as
        // the menu item overload of updateFontStyle does.
        if (resourceName == null) {
            return RESOURCE_NOT_FOUND
        }
        // Names without a package prefix are searched in the app's own package.
        return context.resources.getIdentifier(resourceName, resourceType, context.packageName)
    }

    /**
     * Apply theme default style to the container layout
     *
     * @return true if the default style was applied.
     */
    fun applyDefaultStyle(
        context: Context,
        ujetStyle: UjetStyle,
        containerLayout: View,
        backgroundColorName: String?,
        radiusValue: String?,
        borderStyle: BorderStyle?,
        drawable: Drawable?,
        @ColorInt tintIntValue: Int,
        paramsForeDefaultStyle: ViewGroup.LayoutParams?
    ): Boolean {
        // The fallback look is applied only when neither the background color name nor the border
        // color name resolves. Otherwise the view is left untouched and false is returned.
        var isDefaultStyle = false
        if (!isBackgroundStyleAvailable(context, backgroundColorName, radiusValue, borderStyle)) {
            isDefaultStyle = true
            drawable?.let {
                containerLayout.background = it
                // The drawable becomes the background before it is tinted, and SRC_IN keeps its
                // shape while replacing its colors with tintIntValue. With a null drawable the
                // existing background stays.
                drawable.colorFilter = BlendModeColorFilterCompat
                    .createBlendModeColorFilterCompat(tintIntValue, BlendModeCompat.SRC_IN)
            }

            paramsForeDefaultStyle?.let {
                containerLayout.layoutParams = it
            }
            // Sets fixed 10 dp padding on every side and a 32 dp minimum height, whatever the
            // radius or border values are.
            containerLayout.setPadding(
                ujetStyle.dpToPx(10f).toInt(),
                ujetStyle.dpToPx(10f).toInt(),
                ujetStyle.dpToPx(10f).toInt(),
                ujetStyle.dpToPx(10f).toInt()
            )
            containerLayout.minimumHeight = ujetStyle.dpToPx(32f).toInt()
            // Takes effect only when the background is a GradientDrawable, and the radius string
            // is used as pixels here with no dp conversion.
            applyCornerRadiusToDefaultStyle(
                radiusValue,
                containerLayout.background as? GradientDrawable
            )
        }
        return isDefaultStyle
    }

    /**
     * Apply border width tp default style of the view.
     */
    fun applyBorderWidthToDefaultStyle(
        context: Context,
        borderColorName: String?,
        borderWidth: Int?,
        defaultColor: Int,
        defaultDrawable: GradientDrawable?
    ) {
        // Falls back to defaultColor when the name is null or does not resolve.
        val defaultBorderColor = getColorResIdByName(context, borderColorName).takeIf { result ->
            result != RESOURCE_NOT_FOUND
        }?.let { ContextCompat.getColor(context, it) } ?: defaultColor
        // The width goes to setStroke as pixels. A null width or a null drawable leaves the stroke
        // unchanged, even when a color resolved.
        borderWidth?.let {
            defaultDrawable?.setStroke(it, defaultBorderColor)
        }
    }

    /**
     * Apply the named border color to the avatar view when the color resource exists.
     */
    fun applyAvatarBorderColor(
        ujetStyle: UjetStyle,
        borderColorName: String?,
        view: View
    ) {
        // An unresolved name makes this a no-op, keeping any existing border color.
        val borderResId = getColorResIdByName(view.context, borderColorName)
        if (borderResId != RESOURCE_NOT_FOUND) {
            UjetViewStyler.applyAvatarBorderColor(
                ujetStyle,
                ContextCompat.getColor(view.context, borderResId),
                view
            )
        }
    }

    /**
     * Apply corner radius to default style of the view.
     */
    fun applyCornerRadiusToDefaultStyle(
        radiusValue: String?,
        defaultDrawable: GradientDrawable?
    ) {
        // The string must parse as a float; a null radius changes nothing.
        radiusValue?.let {
            val defaultRadius = it.toFloat()
            defaultDrawable?.cornerRadius = defaultRadius
        }
    }

    /**
     * Apply corner radius to ImageView.
     */
    fun applyCornerRadiusToImageView(
        image: ShapeableImageView,
        radiusValue: Float
    ) {
        // Only the two top corners are rounded; the bottom corners keep the shape they already
        // had.
        val shapeAppearanceModel = image.shapeAppearanceModel
            .toBuilder()
            .setTopLeftCorner(CornerFamily.ROUNDED, radiusValue)
            .setTopRightCorner(CornerFamily.ROUNDED, radiusValue)
            .build()
        image.shapeAppearanceModel = shapeAppearanceModel
    }

    fun setButtonImageOfDefault(
        context: Context,
        ujetStyle: UjetStyle?,
        button: ImageView,
        buttonImageName: String?,
        @DrawableRes defaultDrawableRes: Int,
        isDisplayBackgroundColorApplied: Boolean = true
    ) {
        // A null or unresolved name falls back to defaultDrawableRes.
        val drawableRes = getDrawableResIdByName(context, buttonImageName)
        if (drawableRes == RESOURCE_NOT_FOUND) {
            button.setImageResource(defaultDrawableRes)
        } else {
            button.setImageResource(drawableRes)
        }
        if (isDisplayBackgroundColorApplied) {
            // The last argument tells the styler whether the fallback image was used. A null
            // ujetStyle or a false flag skips this styling.
            ujetStyle?.let { UjetViewStyler.styleChatButton(it, button, drawableRes == RESOURCE_NOT_FOUND) }
        }
    }

    /**
     * Callers pass a resolved background color ID first and the radius string as the third
     * argument. The later checks are reached only when the border color resolves, and the final
     * check then returns true. So the result is true exactly when the background ID is non-zero or
     * the border color resolves.
     */
    private fun isBackgroundStyleAvailable(
        context: Context,
        @ColorRes defaultBackgroundStyle: Int,
        backgroundColorName: String?,
        borderStyle: BorderStyle?
    ): Boolean {
        if (defaultBackgroundStyle == RESOURCE_NOT_FOUND &&
            getColorResIdByName(context, borderStyle?.color) == RESOURCE_NOT_FOUND
        ) {
            return false
        }
        if (defaultBackgroundStyle != RESOURCE_NOT_FOUND) {
            return true
        } else {
            // Parses the third argument as a float, so a non-numeric value throws here when the
            // background ID is 0 and the border color resolved.
            if ((backgroundColorName?.toFloat() ?: 0f) > 0f) {
                return true
            }
            if ((borderStyle?.width ?: 0) > 0) {
                return true
            }
            val borderResId = getColorResIdByName(context, borderStyle?.color)
            if (borderResId != RESOURCE_NOT_FOUND) {
                return true
            }
        }
        return false
    }

    /**
     * Returns true when the background color name or the border color name resolves. Example: an
     * unresolved background with a resolvable border color gives true; if both are unresolved the
     * result is false, even with a radius of 8 and a width of 2.
     */
    fun isBackgroundStyleAvailable(
        context: Context,
        backgroundColorName: String?,
        radius: String?,
        borderStyle: BorderStyle?
    ): Boolean {
        val defaultBackgroundStyle = getColorResIdByName(context, backgroundColorName)
        if (defaultBackgroundStyle == RESOURCE_NOT_FOUND &&
            getColorResIdByName(context, borderStyle?.color) == RESOURCE_NOT_FOUND
        ) {
            return false
        }
        if (defaultBackgroundStyle != RESOURCE_NOT_FOUND) {
            return true
        } else {
            // Reached only when the border color resolves, so this check and the width check just
            // return true earlier. A non-numeric radius throws here.
            if ((radius?.toFloat() ?: 0f) > 0f) {
                return true
            }
            if ((borderStyle?.width ?: 0) > 0) {
                return true
            }

            val borderResId = getColorResIdByName(context, borderStyle?.color)
            if (borderResId != RESOURCE_NOT_FOUND) {
                return true
            }
        }
        return false
    }

    /**
     * Unlike getBackgroundDrawable, all numbers are taken as pixels and the fill is a color value
     * rather than a resource. The stroke width is truncated, so 2.7 becomes 2, and the stroke is
     * drawn only when the border color name resolves.
     */
    fun createBorderedBackground(
        context: Context,
        @ColorInt backgroundColor: Int,
        borderWidth: Float,
        borderColorName: String?,
        cornerRadius: Float
    ): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            this.cornerRadius = cornerRadius
            setColor(backgroundColor)

            val borderColorResId = getColorResIdByName(context, borderColorName)
            if (borderColorResId != RESOURCE_NOT_FOUND) {
                setStroke(
                    borderWidth.toInt(),
                    ContextCompat.getColor(context, borderColorResId)
                )
            }
        }
    }

    /**
     * Computes padding that keeps content inside a rounded border: the border width plus a quarter
     * of the radius, using integer division. Example: width 2 and radius "10" give 2 + 2 = 4.
     * Returns null when the border color does not resolve or the width is null, and the radius
     * must be an integer string.
     */
    fun getTextPaddingWithInBorder(
        context: Context,
        radius: String?,
        borderStyle: BorderStyle?
    ): Int? {
        if (getColorResIdByName(context, borderStyle?.color) == RESOURCE_NOT_FOUND) return null
        return borderStyle?.width?.let { width ->
            width + (radius?.toInt()?.div(4) ?: 0)
        }
    }

    /**
     * Apply background with border style to [TextView]
     */
    fun updateBackgroundStyle(
        textView: TextView,
        backgroundColor: String?,
        radius: String?,
        borderStyle: BorderStyle?
    ) {
        // Background and padding are set together, and only when a background or border color
        // resolves; otherwise the TextView keeps its own.
        if (isBackgroundStyleAvailable(
                textView.context,
                backgroundColor,
                radius,
                borderStyle
            )
        ) {
            textView.background =
                getBackgroundDrawable(textView.context, backgroundColor, radius, borderStyle)

            // Uses the fixed chat message padding dimension instead of the border-based padding
            // the other overloads compute.
            val textPadding = textView.context.resources.getDimensionPixelSize(
                UiResourceIds.dimen.ujet_chat_message_padding
            )
            textView.setPaddingRelative(
                textPadding,
                textPadding,
                textPadding,
                textPadding
            )
        }
    }

    /**
     * Apply background with border style to [View]
     */
    fun updateBackgroundStyle(
        view: View,
        backgroundColor: String?,
        radius: String?,
        borderStyle: BorderStyle?
    ) {
        // Resolves the name once and passes the ID to the Int overload.
        updateBackgroundStyle(view, getColorResIdByName(view.context, backgroundColor), radius, borderStyle)
    }

    fun updateBackgroundStyle(
        view: View,
        backgroundColor: Int,
        radius: String?,
        borderStyle: BorderStyle?
    ) {
        // The ID is passed as given; a 0 ID still gets a background when the border color
        // resolves.
        if (isBackgroundStyleAvailable(view.context, backgroundColor, radius, borderStyle)) {
            view.background =
                getBackgroundDrawable(view.context, backgroundColor, radius, borderStyle)
        }

        // Runs outside the availability check, but it returns null unless the border color
        // resolves, and in that case the check is also true.
        getTextPaddingWithInBorder(view.context, radius, borderStyle)?.let {
            view.setPaddingRelative(it, it, it, it)
        }
    }

    /**
     * Update background style of FancyButton
     */
    fun updateBackgroundStyle(
        fancyButton: FancyButton,
        backgroundColor: String?,
        radius: String?,
        borderStyle: BorderStyle?
    ) {
        // Derives the normal, focus and disabled background colors from one resolved color through
        // the styler. An unresolved name leaves all three unchanged.
        getColorResIdByName(fancyButton.context, backgroundColor).takeIf { result ->
            result != RESOURCE_NOT_FOUND
        }?.apply {
            fancyButton.setBackgroundColor(ContextCompat.getColor(fancyButton.context, this))
            fancyButton.setFocusBackgroundColor(
                UjetViewStyler.getFocusColor(ContextCompat.getColor(fancyButton.context, this))
            )
            fancyButton.setDisabledBackgroundColor(
                UjetViewStyler.getDisabledColor(ContextCompat.getColor(fancyButton.context, this))
            )
        }

        // Passed to FancyButton as an integer, so a fractional or non-numeric radius string throws
        // here.
        radius?.let {
            fancyButton.setRadius(it.toInt())
        }

        // Width and border color are applied separately, so a width without a resolvable color
        // still changes the width.
        borderStyle?.width?.let {
            fancyButton.setBorderWidth(it)
        }
        getColorResIdByName(fancyButton.context, borderStyle?.color).takeIf { result ->
            result != RESOURCE_NOT_FOUND
        }?.apply {
            fancyButton.setBorderColor(
                ContextCompat.getColor(fancyButton.context, this)
            )
            fancyButton.setFocusBorderColor(
                UjetViewStyler.getFocusColor(ContextCompat.getColor(fancyButton.context, this))
            )
            fancyButton.setDisabledBorderColor(
                UjetViewStyler.getDisabledColor(ContextCompat.getColor(fancyButton.context, this))
            )
        }

        // This padding does not depend on whether a background was set; it needs only a resolved
        // border color and a width.
        getTextPaddingWithInBorder(fancyButton.context, radius, borderStyle)?.let {
            fancyButton.setPaddingRelative(it, it, it, it)
        }
    }

    /**
     * Update background style of MaterialButton
     */
    fun updateBackgroundStyle(
        materialButton: MaterialButton,
        backgroundColor: String?,
        radius: String?,
        borderStyle: BorderStyle?
    ) {
        // Sets only the base background color; no focus or disabled variants are set for
        // MaterialButton here.
        getColorResIdByName(materialButton.context, backgroundColor).takeIf { result ->
            result != RESOURCE_NOT_FOUND
        }?.apply {
            materialButton.setBackgroundColor(ContextCompat.getColor(materialButton.context, this))
        }

        radius?.let {
            // The radius string is used as pixels, with no dp conversion.
            materialButton.cornerRadius = it.toInt()
        }

        borderStyle?.width?.let {
            // Stroke width is in pixels and is applied even when the stroke color does not
            // resolve.
            materialButton.strokeWidth = it
        }
        getColorResIdByName(materialButton.context, borderStyle?.color).takeIf { result ->
            result != RESOURCE_NOT_FOUND
        }?.apply {
            // Wrapped in a single-color state list, so every state draws the same stroke.
            materialButton.strokeColor =
                ColorStateList.valueOf(ContextCompat.getColor(materialButton.context, this))
        }
        getTextPaddingWithInBorder(materialButton.context, radius, borderStyle)?.let {
            materialButton.setPaddingRelative(it, it, it, it)
        }
    }

    /**
     * Update background style of ImageView
     */
    fun updateBackgroundStyle(
        imageView: ImageView,
        backgroundColor: String?,
        radius: String?,
        borderStyle: BorderStyle?
    ) {
        // Padding is applied only inside this check, unlike the Int-based View overload.
        if (isBackgroundStyleAvailable(
                imageView.context,
                backgroundColor,
                radius,
                borderStyle
            )
        ) {
            imageView.background =
                getBackgroundDrawable(imageView.context, backgroundColor, radius, borderStyle)
            getTextPaddingWithInBorder(imageView.context, radius, borderStyle)?.let {
                imageView.setPaddingRelative(it, it, it, it)
            }
        }
    }

    /**
     * Unpacks the FontStyle, with every field null when fontStyle is null, and delegates to the
     * field-based overload.
     */
    fun updateFontStyle(
        context: Context,
        textView: TextView,
        fontStyle: FontStyle?,
        ujetStyle: UjetStyle? = null
    ) {
        updateFontStyle(
            context,
            textView,
            fontStyle?.style,
            fontStyle?.family,
            fontStyle?.size,
            fontStyle?.colorReference,
            ujetStyle
        )
    }

    /**
     * Apply color, typeface and text size (in sp) to [TextView]
     */
    fun updateFontStyle(
        context: Context,
        textView: TextView,
        style: String?,
        family: String?,
        size: Int?,
        colorReference: String?,
        ujetStyle: UjetStyle? = null
    ) {
        // The color is skipped on a miss, but the typeface below is replaced regardless.
        val fontColor = getColorResIdByName(context, colorReference)
        if (fontColor != RESOURCE_NOT_FOUND) {
            textView.setTextColor(ContextCompat.getColor(context, fontColor))
        }

        // Set font style
        val fontStyleInt = extractFontStyle(style)
        // The typeface is set on every call, even when all fields are null. It combines the result
        // of DesignUtil.findFont with the flags from extractFontStyle.
        textView.typeface = Typeface.create(
            DesignUtil.findFont(context, family, null, ujetStyle?.typeFace),
            fontStyleInt
        )

        // Set font size
        size?.let {
            // The size is read as sp; a null size keeps the current size.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, it.toFloat())
        }
    }

    fun updateFontStyle(
        context: Context,
        editText: EditText,
        fontStyle: FontStyle?,
        ujetStyle: UjetStyle? = null
    ) {
        // Styles the text through the TextView overload first, then reuses the same color
        // reference for the hint, so hint and text share one color.
        updateFontStyle(context, editText as TextView, fontStyle, ujetStyle)
        val hintColor = getColorResIdByName(context, fontStyle?.colorReference)
        if (hintColor != RESOURCE_NOT_FOUND) {
            editText.setHintTextColor(ContextCompat.getColor(context, hintColor))
        }
    }

    fun updateFontStyle(
        context: Context,
        fancyButton: FancyButton,
        fontStyle: FontStyle?,
        ujetStyle:UjetStyle? = null
    ) {
        // As with backgrounds, the focus and disabled text colors are derived from the one
        // resolved color.
        val fontColor = getColorResIdByName(context, fontStyle?.colorReference)
        if (fontColor != RESOURCE_NOT_FOUND) {
            fancyButton.setTextColor(
                ContextCompat.getColor(context, fontColor)
            )
            fancyButton.setFocusTextColor(
                UjetViewStyler.getFocusColor(ContextCompat.getColor(context, fontColor))
            )
            fancyButton.setDisabledTextColor(
                UjetViewStyler.getDisabledColor(ContextCompat.getColor(context, fontColor))
            )
        }

        // Set font style
        val fontStyleInt = extractFontStyle(fontStyle?.style)
        val typeface = Typeface.create(
            DesignUtil.findFont(
                context,
                fontStyle?.family,
                null,
                ujetStyle?.typeFace
            ),
            fontStyleInt
        )
        // FancyButton receives the typeface through its own setter rather than through
        // TextView.typeface.
        fancyButton.setCustomTypeFace(typeface)

        // Set font size
        fontStyle?.size?.let {
            // The Int goes straight to FancyButton.setTextSize with no conversion here.
            fancyButton.setTextSize(it)
        }
    }

    fun updateFontStyle(
        context: Context,
        materialButton: MaterialButton,
        fontStyle: FontStyle?,
        ujetStyle: UjetStyle? = null
    ) {
        val fontColor = getColorResIdByName(context, fontStyle?.colorReference)
        if (fontColor != RESOURCE_NOT_FOUND) {
            materialButton.setTextColor(
                ContextCompat.getColor(context, fontColor)
            )
        }

        // Set font style
        val fontStyleInt = extractFontStyle(fontStyle?.style)
        val typeface = Typeface.create(
            DesignUtil.findFont(
                context,
                fontStyle?.family,
                null,
                ujetStyle?.typeFace
            ),
            fontStyleInt
        )
        materialButton.typeface = typeface

        // Set font size

        fontStyle?.size?.let {
            // The property setter calls TextView.setTextSize(float), which reads the value as sp.
            materialButton.textSize = it.toFloat()
        }
    }

    fun updateFontStyle(
        context: Context,
        menuItem: MenuItem,
        fontStyle: FontStyle?,
        ujetStyle: UjetStyle? = null
    ) {
        // Set font style
        val fontStyleInt = extractFontStyle(fontStyle?.style)

        // A MenuItem exposes only its title, so all styling is done with spans over the whole
        // title, and the result is written back at the end.
        var title: CharSequence = menuItem.title

        // Italic titles get two trailing spaces
        if (fontStyleInt == Typeface.ITALIC || fontStyleInt == Typeface.BOLD_ITALIC) {
            title = title.toString() + "  "
        }

        // The length is taken after the spaces are appended, so every span also covers them.
        val spannableTitle = SpannableString(title)
        val titleLength = spannableTitle.length

        // Set color for menu item title
        val fontColor = getResIdByName(context, fontStyle?.colorReference, "color")
        // Calls getResIdByName directly, so this color lookup neither reads nor fills the cache.
        if (fontColor != RESOURCE_NOT_FOUND) {
            spannableTitle.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(context, fontColor)
                ),
                0,
                titleLength,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        }

        // Set typeface
        val typeface = Typeface.create(DesignUtil.findFont(
            context,
            fontStyle?.family,
            null,
            ujetStyle?.typeFace
        ), fontStyleInt)
        // The typeface span is always set, even for a null fontStyle. The size span that follows
        // uses dip = false, so the sp size is first converted to pixels through DesignUtil.spToPx.
        spannableTitle.setSpan(CustomTypefaceSpan(typeface), 0, titleLength, 0)

        // Set font size
        fontStyle?.size?.let { size ->
            spannableTitle.setSpan(
                AbsoluteSizeSpan(DesignUtil.spToPx(context, size.toFloat()), false),
                0,
                titleLength,
                0
            )
        }

        // Nothing shows on the item until the spanned copy is assigned back as its title.
        menuItem.title = spannableTitle
    }

    /**
     * Tints the text cursor by reading private TextView and Editor fields through reflection;
     * color is a resource ID. Any failure, such as a field that does not exist on the running
     * platform, is caught and only printed, leaving the cursor unchanged.
     */
    fun setCursorColor(view: EditText, @ColorRes color: Int) {
        // Get the field `mCursorDrawableRes` using reflection.
        try {
            // The cursor drawable's resource ID is read from the TextView itself.
            var field = TextView::class.java.getDeclaredField("mCursorDrawableRes")
            field.isAccessible = true
            val drawableResId = field.getInt(view)

            // Get the internal editor instance of `TextView`
            field = TextView::class.java.getDeclaredField("mEditor")
            field.isAccessible = true
            // This editor object holds the cursor drawable field that is replaced below.
            val editor = field.get(view)

            // Create a drawable and tint it with our desired color
            val drawable = ContextCompat.getDrawable(view.context, drawableResId)
            drawable?.let {
                // Tints the drawable in place with SRC_IN. A null drawable is still stored in the
                // array.
                it.setColorFilter(
                    ContextCompat.getColor(view.context, color), PorterDuff.Mode.SRC_IN
                )
            }

            // Set the `mCursorDrawable` to the drawable with tint
            field = editor.javaClass.getDeclaredField("mCursorDrawable")
            field.isAccessible = true
            // The same tinted drawable instance fills both slots of the two-element array.
            field.set(editor, arrayOf<Drawable?>(drawable, drawable))
        } catch (e: Exception) {
            // The error only goes to the log, and the method returns normally.
            e.printStackTrace()
        }
    }

    /**
     * Checks, ignoring case, whether the string contains the bold and italic values. Containing
     * both gives BOLD_ITALIC, one gives BOLD or ITALIC, and null or neither gives NORMAL.
     */
    private fun extractFontStyle(style: String?): Int {
        return if (style?.contains(FontStyle.Style.BOLD.value, true) == true) {
            if (style.contains(FontStyle.Style.ITALIC.value, true)) Typeface.BOLD_ITALIC else Typeface.BOLD
        } else if (style?.contains(FontStyle.Style.ITALIC.value, true) == true) {
            Typeface.ITALIC
        } else {
            Typeface.NORMAL
        }
    }

    /**
     * Sets the typeface in both the measure and the draw pass, so the width measured for layout
     * matches the glyphs drawn. Extending MetricAffectingSpan is what makes the measure pass call
     * updateMeasureState.
     */
    class CustomTypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {
        override fun updateDrawState(paint: TextPaint) {
            paint.typeface = typeface
        }

        override fun updateMeasureState(paint: TextPaint) {
            paint.typeface = typeface
        }
    }
}
