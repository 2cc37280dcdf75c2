/*
 * Copies the colors, typeface, sizes and corner radius of a UjetStyle onto views. Each public
 * method accepts a null view and then does nothing. Text styling chooses a setter by the view's
 * type. All the button variants pass a background, border and text color to styleButton. For a
 * FancyButton, styleButton also derives the focused and disabled shades from those colors.
 */
package co.lorbemex.android.ui.style

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.picker.Picker
import com.google.android.material.button.MaterialButton

/**
 * Applies the colors and typeface of a [UjetStyle] to the SDK's views.
 */
object UjetViewStyler {

    /**
     * blendARGB toward black by 0.2 keeps 80% of each channel. For example 0xFF3366FF becomes
     * 0xFF2851CC, and the alpha stays 0xFF.
     */
    private const val FOCUS_DARKEN_RATIO = 0.2f
    /**
     * 0x61 is 97 of 255, about 38% opacity. setAlphaComponent replaces the alpha outright, so
     * Color.TRANSPARENT becomes 0x61000000, a translucent black.
     */
    private const val DISABLED_ALPHA = 0x61

    /**
     * The color shown while a button is pressed or focused: [color] darkened a little.
     */
    @JvmStatic
    fun getFocusColor(color: Int): Int = ColorUtils.blendARGB(color, Color.BLACK, FOCUS_DARKEN_RATIO)

    /**
     * The color shown while a button is disabled: [color] made translucent.
     */
    @JvmStatic
    fun getDisabledColor(color: Int): Int = ColorUtils.setAlphaComponent(color, DISABLED_ALPHA)

    /**
     * Does nothing when the style has no typeface; types not listed in the when are left
     * unchanged.
     */
    @JvmStatic
    fun overrideTypeface(style: UjetStyle, view: View?) {
        val typeface = style.typeFace ?: return
        when (view) {
            is FancyButton -> view.setCustomTypeFace(typeface)
            is TextView -> view.typeface = typeface
            is Picker -> view.setTypeFace(typeface)
        }
    }

    /**
     * Primary, secondary and tertiary differ only in which style color they pass to setTextColor.
     */
    @JvmStatic
    fun stylePrimaryText(style: UjetStyle, view: View?) = setTextColor(view, style.textPrimaryColor)

    @JvmStatic
    fun styleSecondaryText(style: UjetStyle, view: View?) = setTextColor(view, style.textSecondaryColor)

    @JvmStatic
    fun styleTertiaryText(style: UjetStyle, view: View?) = setTextColor(view, style.textTertiaryColor)

    /**
     * The background tint colors the edit text's background drawable, not its text.
     */
    @JvmStatic
    fun stylePrimaryEditText(style: UjetStyle, editText: EditText?) {
        editText ?: return
        editText.setTextColor(style.textPrimaryColor)
        editText.setHintTextColor(style.placeHolderTextColor)
        ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(style.colorPrimary))
    }

    /**
     * Unlike the primary variant, the background is not tinted.
     */
    @JvmStatic
    fun styleTertiaryEditText(style: UjetStyle, editText: EditText?) {
        editText ?: return
        editText.setTextColor(style.textTertiaryColor)
        editText.setHintTextColor(style.placeHolderTextColor)
    }

    @JvmStatic
    fun styleRemoteChatText(style: UjetStyle, textView: TextView?) {
        textView?.setTextColor(style.remoteMessageTextColor)
    }

    @JvmStatic
    fun styleRemoteChatLinkText(style: UjetStyle, textView: TextView?) {
        textView?.setLinkTextColor(style.getRemoteMessageLinkTextColor(false))
    }

    @JvmStatic
    fun styleLocalChatText(style: UjetStyle, textView: TextView?) {
        textView?.setTextColor(style.localMessageTextColor)
    }

    @JvmStatic
    fun styleLocalChatLinkText(style: UjetStyle, textView: TextView?) {
        // Links take the same color as the local message text.
        textView?.setLinkTextColor(style.localMessageTextColor)
    }

    @JvmStatic
    fun styleSecondaryLinkText(style: UjetStyle, textView: TextView?) {
        textView?.setLinkTextColor(style.colorPrimary)
    }

    /**
     * The size is applied in raw pixels. Falling back to the view's current typeface lets
     * chatCustomTitleTextStyle apply even when the style has no typeface.
     */
    @JvmStatic
    fun styleChatCustomTitleText(style: UjetStyle, textView: TextView?) {
        textView ?: return
        textView.setTextColor(style.getChatCustomTitleTextColor(style.textPrimaryColor))
        textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, style.chatCustomTitleTextSize)
        textView.setTypeface(style.typeFace ?: textView.typeface, style.chatCustomTitleTextStyle)
    }

    /**
     * A filled primary button with white text.
     */
    @JvmStatic
    fun stylePrimaryButton(style: UjetStyle, view: View?) =
        styleButton(style, view, style.colorPrimary, style.colorPrimary, Color.WHITE)

    /**
     * A button filled with the dialog background, with primary border and text; the secondary and
     * download-transcript buttons use it too.
     */
    @JvmStatic
    fun styleInvertedButton(style: UjetStyle, view: View?) =
        styleButton(style, view, style.dialogBackgroundColor, style.colorPrimary, style.colorPrimary)

    @JvmStatic
    fun styleSecondaryButton(style: UjetStyle, view: View?) = styleInvertedButton(style, view)

    @JvmStatic
    fun styleDownloadTranscriptButton(style: UjetStyle, view: View?) = styleInvertedButton(style, view)

    @JvmStatic
    fun styleDangerButton(style: UjetStyle, view: View?) =
        styleButton(style, view, style.colorDanger, style.colorDanger, Color.WHITE)

    /**
     * Passing TRANSPARENT to styleButton would give a disabled background and border of
     * 0x61000000, a translucent black, through getDisabledColor. The two calls after it set both
     * back to fully transparent.
     */
    @JvmStatic
    fun styleFlatButton(style: UjetStyle, view: View?) {
        styleButton(style, view, Color.TRANSPARENT, Color.TRANSPARENT, style.colorPrimary)
        (view as? FancyButton)?.setDisabledBackgroundColor(Color.TRANSPARENT)
        (view as? FancyButton)?.setDisabledBorderColor(Color.TRANSPARENT)
    }

    @JvmStatic
    fun stylePrimaryContentCardButton(style: UjetStyle, view: View?) = stylePrimaryButton(style, view)

    /**
     * The disabled background comes from its own style color instead of the translucent one
     * derived by styleButton.
     */
    @JvmStatic
    fun styleSecondaryContentCardButton(style: UjetStyle, view: View?) {
        styleButton(style, view, style.contentCardButtonSecondaryBackgroundColor, style.colorPrimary,
            style.colorPrimary)
        (view as? FancyButton)?.setDisabledBackgroundColor(style.contentCardButtonDisableSecondaryBackgroundColor)
    }

    /**
     * Tints a chat button's image with the primary color when the SDK's own drawable is shown.
     */
    @JvmStatic
    fun styleChatButton(style: UjetStyle, button: ImageView?, isDefaultDrawable: Boolean) {
        // With a custom drawable the tint is cleared, so the image shows its own colors.
        button ?: return
        if (isDefaultDrawable) {
            button.imageTintList = ColorStateList.valueOf(style.colorPrimary)
        } else {
            button.imageTintList = null
        }
    }

    @JvmStatic
    fun styleFragmentBackground(style: UjetStyle, view: View?) {
        view?.setBackgroundColor(style.primaryBackgroundColor)
    }

    @JvmStatic
    fun styleFragmentBottomBackground(style: UjetStyle, view: View?) {
        view?.setBackgroundColor(style.pickerBackgroundColor)
    }

    /**
     * The typeface is passed even when it is null, unlike overrideTypeface, which returns early.
     */
    @JvmStatic
    fun stylePickerView(style: UjetStyle, picker: Picker?) {
        picker ?: return
        picker.setBackgroundColor(style.pickerBackgroundColor)
        picker.setColorTextCenter(style.pickerTextCenterColor)
        picker.setColorTextNoCenter(style.pickerTextNoCenterColor)
        picker.setTypeFace(style.typeFace)
    }

    @JvmStatic
    fun applyAvatarBackgroundColor(style: UjetStyle, view: View?) {
        // A tint keeps the background drawable's shape and colors it, where setBackgroundColor
        // would replace the drawable.
        view ?: return
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(style.colorPrimaryLight))
    }

    /**
     * Colors an avatar's border view, unless the style removes agent icon borders.
     */
    @JvmStatic
    fun applyAvatarBorderColor(style: UjetStyle, color: Int, view: View?) {
        view ?: return
        // The border view is only made transparent; it keeps its place in the layout.
        val borderColor = if (style.isRemoveAgentIconBorderEnabled) Color.TRANSPARENT else color
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(borderColor))
    }

    /**
     * Views of any other type are skipped without error.
     */
    private fun setTextColor(view: View?, color: Int) {
        when (view) {
            is FancyButton -> view.setTextColor(color)
            is TextView -> view.setTextColor(color)
            is Toolbar -> view.setTitleTextColor(color)
        }
    }

    /**
     * MaterialButton is a TextView, so its branch must come before the TextView branch, or only
     * its text color would be set. A MaterialButton gets no focused or disabled shades, and a
     * plain TextView gets only the text color. A FancyButton gets a 1 dp border and the style's
     * corner radius.
     */
    private fun styleButton(style: UjetStyle, view: View?, background: Int, border: Int, text: Int) {
        when (view) {
            is FancyButton -> {
                view.setBackgroundColor(background)
                view.setFocusBackgroundColor(getFocusColor(background))
                view.setDisabledBackgroundColor(getDisabledColor(background))
                view.setBorderColor(border)
                view.setFocusBorderColor(getFocusColor(border))
                view.setDisabledBorderColor(getDisabledColor(border))
                view.setBorderWidth(style.dpToPx(1).toInt())
                view.setRadius(style.buttonRadius.toInt())
                view.setTextColor(text)
                view.setFocusTextColor(text)
                view.setDisabledTextColor(getDisabledColor(text))
                view.setCustomTypeFace(style.typeFace)
            }
            is MaterialButton -> {
                view.backgroundTintList = ColorStateList.valueOf(background)
                view.strokeColor = ColorStateList.valueOf(border)
                view.setTextColor(text)
                view.iconTint = ColorStateList.valueOf(text)
            }
            is TextView -> view.setTextColor(text)
        }
    }
}
