/*
 * Resolves the colors, drawables, fonts and dimensions for the SDK's screens from two
 * styled-attribute arrays, one for light mode and one for dark mode, with resource colors and
 * dimensions as fallbacks. The companion object builds one instance and keeps it behind a weak
 * reference. It finds the ".Light" and ".Dark" sub-styles of the configured style and reads each
 * into a TypedArray. Most getters ask isDarkModeEnabled on every read and then pick either the
 * matching array or a light or dark resource. So results follow the current night-mode setting
 * without rebuilding the instance. Only dpToPx keeps state between calls, in its own cache.
 */
package co.lorbemex.android.ui.style

import androidx.core.graphics.ColorUtils
import android.content.Context
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import co.lorbemex.android.modulemanager.common.ui.UjetStylesOptions
import co.lorbemex.android.modulemanager.entrypoints.configuration.Configuration
import co.lorbemex.android.ui.UiResourceIds
import co.lorbemex.android.ui.util.DesignUtil
import java.lang.ref.WeakReference

/**
 * The constructor is private, so instances come only from getInstance, which supplies both
 * attribute arrays already read against UjetAttrs. The styleable indexes used below are only valid
 * for arrays read that way.
 */
class UjetStyle private constructor(
        context: Context,
        private val configuration: Configuration,
        private val attrsArrayLight: TypedArray,
        private val attrsArrayDark: TypedArray
) {
    /**
     * The application context is kept rather than the caller's context, so a shared instance does
     * not hold on to an activity. Colors, dimensions and the night-mode flag are all read through
     * it.
     */
    private val applicationContext: Context = context.applicationContext
    private val displayMetrics: DisplayMetrics = applicationContext.resources.displayMetrics
    /**
     * Maps a dp value to its pixel result. Entries are only ever added, keyed by the exact float
     * passed in.
     */
    private val cachedDimensions: MutableMap<Float, Float> = LinkedHashMap()

    val isRemoveAgentIconBorderEnabled: Boolean
        get() = configuration.isRemoveAgentIconBorderEnabled

    val remoteMessageTextColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_chat_remote_message_text_color_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_chat_remote_message_text_color)
        }

    val localMessageTextColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_chat_local_message_text_color_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_chat_local_message_text_color)
        }

    /**
     * In dark mode, a quick-reply link uses the light link color and any other link uses the dark
     * variant. In light mode both cases use the light link color.
     */
    fun getRemoteMessageLinkTextColor(isQuickReply: Boolean): Int =
            if (isDarkModeEnabled) {
                val id = if (isQuickReply) {
                    UiResourceIds.color.ujet_message_link_text_color
                } else {
                    UiResourceIds.color.ujet_message_link_text_color_dark
                }
                DesignUtil.getColor(applicationContext, id)
            } else {
                DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_message_link_text_color)
            }

    //Channel
    val channelIconColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_channel_icon_color_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_white)
        }

    /**
     * In dark mode this reads ujet_colorPrimary from the dark array with a dedicated border color
     * as fallback. Going through colorPrimary would fall back to ujet_primary instead.
     */
    val channelBorderColor: Int
        get() = if (isDarkModeEnabled) {
            getDarkModePrimaryColor(UiResourceIds.color.ujet_channel_border_color_dark)
        } else {
            colorPrimary
        }

    val disabledChannelViewColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_text_focus_background_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_disabled_background)
        }

    // Colors
    val colorPrimary: Int
        get() = ujetAttrs.getColor(UiResourceIds.styleable.UjetAttrs_ujet_colorPrimary,
                getColor(UiResourceIds.color.ujet_primary))

    /**
     * Mixes 20% white into the primary color on every channel, alpha included. For example, opaque
     * black 0xFF000000 gives 0 * 0.8 + 255 * 0.2 = 51 per color channel, which is 0xFF333333.
     */
    val colorPrimaryLight: Int
        get() = ColorUtils.blendARGB(colorPrimary, Color.WHITE, 0.2f)

    val colorPrimaryDark: Int
        get() = ujetAttrs.getColor(UiResourceIds.styleable.UjetAttrs_ujet_colorPrimaryDark,
                getColor(UiResourceIds.color.ujet_primary_dark))

    /**
     * Always reads from the dark array, whatever the current mode, so callers should use it only
     * on a dark-mode branch.
     */
    private fun getDarkModePrimaryColor(darkModeColorId: Int): Int =
            attrsArrayDark.getColor(UiResourceIds.styleable.UjetAttrs_ujet_colorPrimary,
                    DesignUtil.getColor(applicationContext, darkModeColorId))

    /**
     * Keeps the RGB of colorPrimary and replaces its alpha with the given 0 to 255 value. For
     * example, 0x19 (25) gives a tint about 10% opaque.
     */
    fun getColorPrimary(alpha: Int): Int =
            ColorUtils.setAlphaComponent(colorPrimary, alpha)

    val colorDanger: Int
        get() = getColor(UiResourceIds.color.ujet_danger)

    val colorError: Int
        get() = getColor(UiResourceIds.color.ujet_error)

    fun getColor(colorId: Int): Int =
            DesignUtil.getColor(applicationContext, colorId)

    /**
     * The mask keeps the RGB bits of the primary color, and adding the Long 0x88000000 sets the
     * alpha byte. toInt then turns it back into an ARGB Int. For example, 0xFF2196F3 becomes
     * 0x2196F3 and then 0x882196F3.
     */
    private val colorBackground: Int
        get() {
            // Defaults to the primary color with an alpha of 0x88
            return ujetAttrs.getColor(UiResourceIds.styleable.UjetAttrs_ujet_colorBackground,
                    ((colorPrimary and 0xffffff) + 0x88000000L).toInt())
        }

    /**
     * The theme attribute wins when the active array defines it; otherwise plain white is used.
     * The dark-mode counterpart below works the same way.
     */
    private val colorWindowBackground: Int
        get() {
            val defaultColor = DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_white)
            return ujetAttrs.getColor(UiResourceIds.styleable.UjetAttrs_ujet_colorWindowBackground, defaultColor)
        }

    private val colorWindowBackgroundDark: Int
        get() {
            val defaultColor = DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_picker_background_color_dark)
            return ujetAttrs.getColor(UiResourceIds.styleable.UjetAttrs_ujet_colorWindowBackgroundDark, defaultColor)
        }

    private val colorBackgroundDark: Int
        get() {
            val defaultColor = DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_background_overlay_color_dark)
            return ujetAttrs.getColor(UiResourceIds.styleable.UjetAttrs_ujet_colorBackgroundDark, defaultColor)
        }

    val colorText: Int
        get() = ujetAttrs.getColor(UiResourceIds.styleable.UjetAttrs_ujet_colorText,
                getColor(UiResourceIds.color.ujet_text_secondary_light))

    val pickerTextCenterColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_picker_highlighted_color_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_text_primary_light)
        }

    val pickerTextNoCenterColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_picker_disabled_color_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_disabled)
        }

    val pickerSeparatorColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_picker_separator_color_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_disabled)
        }

    val primaryBackgroundOverlayColor: Int
        get() = if (isDarkModeEnabled) {
            colorBackgroundDark
        } else {
            colorBackground
        }

    val primaryBackgroundColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_background_color_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_white)
        }

    /**
     * Widens the Int to a Float, so dpToPx(8) and dpToPx(8f) share one cache entry.
     */
    fun dpToPx(dp: Int): Float {
        return dpToPx(dp.toFloat())
    }

    /**
     * Computes the value on the first request for a given dp and serves it from cachedDimensions
     * afterwards. For example, at a density of 2.0, 8f gives 16f, which is stored and then
     * returned on later calls.
     */
    fun dpToPx(dp: Float): Float {
        var result = cachedDimensions[dp]
        if (result == null) {
            result = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics)
            cachedDimensions[dp] = result
        }
        // The non-null assertion holds because the branch above has just filled in the value when
        // the lookup missed.
        return result!!
    }

    fun pxToSp(px: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, px, displayMetrics)
    }

    val imageTintColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_channel_icon_color_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_text_secondary_light)
        }

    val pickerBackgroundColor: Int
        get() = if (isDarkModeEnabled) {
            colorWindowBackgroundDark
        } else {
            colorWindowBackground
        }

    /**
     * TypedArray.getDrawable returns null when the active style leaves this attribute unset, so
     * callers must handle a missing logo. The avatar getter below works the same way.
     */
    val companyLogo: Drawable?
        get() = loadDrawable(ujetAttrs, UiResourceIds.styleable.UjetAttrs_ujet_companyLogo)

    val defaultAvatar: Drawable?
        get() = loadDrawable(ujetAttrs, UiResourceIds.styleable.UjetAttrs_ujet_defaultAvatar)

    val ratingStarBackgroundColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_picker_disabled_color_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_picker_disabled_color_light)
        }

    //Fonts & Styles
    /**
     *
     * Each theme should provide two styles, one each for Light and Dark mode.
     * The dark mode attributes are used only while dark mode is enabled.
     * */
    private val ujetAttrs: TypedArray
        get() = if (isDarkModeEnabled) {
            attrsArrayDark
        } else {
            attrsArrayLight //light mode attrs by default
        }

    /**
     * Turns a reference that cannot be resolved into null instead of letting
     * Resources.NotFoundException reach the caller.
     */
    private fun loadDrawable(attrs: TypedArray, resId: Int): Drawable? {
        return try {
            attrs.getDrawable(resId)
        } catch (e: Resources.NotFoundException) {
            null
        }
    }

    /**
     * The attribute holds a font file name as a string. With no name set in the active style the
     * result is null, and the caller keeps its own font. chatQuickReplyTypeFace follows the same
     * steps with its own attribute.
     */
    val typeFace: Typeface?
        get() {
            val fontFile = ujetAttrs.getString(UiResourceIds.styleable.UjetAttrs_ujet_typeFace)
            if (fontFile != null) {
                return DesignUtil.findFont(applicationContext, fontFile, null)
            }
            return null
        }

    /**
     * getDimension returns pixels as a Float. The fallback dimen resource is converted to pixels
     * too, so both branches share one unit.
     */
    val buttonRadius: Float
        get() = ujetAttrs.getDimension(UiResourceIds.styleable.UjetAttrs_ujet_buttonRadius,
                applicationContext.resources.getDimension(UiResourceIds.dimen.ujet_button_radius))

    //Chat Message Bubbles
    val chatHumanAgentMessageBubbleBorderColor: Int
        get() = colorPrimary

    val chatVirtualAgentMessageBubbleBorderColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_chat_remote_virtual_agent_message_border_dark)
        } else {
            colorPrimary
        }

    /**
     * Dark mode uses the opaque primary color. Light mode uses the primary color at alpha 0x19
     * (about 10%), giving a faint tint of it.
     */
    val chatHumanAgentMessageBubbleColor: Int
        get() = if (isDarkModeEnabled) {
            colorPrimary
        } else {
            getColorPrimary(0x19)
        }

    val chatVirtualAgentMessageBubbleColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_chat_message_background_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_white)
        }

    /**
     * The caller's default is returned when the active style does not set the header text color
     * attribute for the current mode.
     */
    fun getChatCustomTitleTextColor(defaultColor: Int): Int =
            if (isDarkModeEnabled) {
                ujetAttrs.getColor(UiResourceIds.styleable.UjetAttrs_ujet_chatCustomHeaderTextColorDark,
                        defaultColor)
            } else {
                ujetAttrs.getColor(UiResourceIds.styleable.UjetAttrs_ujet_chatCustomHeaderTextColor,
                        defaultColor)
            }

    /**
     * The fallback is rounded to whole pixels before being widened back to Float, while a value
     * set in the theme keeps its fraction.
     */
    val chatCustomTitleTextSize: Float
        get() = ujetAttrs.getDimension(UiResourceIds.styleable.UjetAttrs_ujet_chatCustomHeaderTextSize,
                applicationContext.resources
                        .getDimensionPixelSize(UiResourceIds.dimen.ujet_heading_3).toFloat())

    /**
     * Read as a plain int, the style flag; Typeface.NORMAL is used when the attribute is absent.
     */
    val chatCustomTitleTextStyle: Int
        get() = ujetAttrs.getInt(UiResourceIds.styleable.UjetAttrs_ujet_chatCustomHeaderTextStyle, Typeface.NORMAL)

    val chatEndUserMessageTopBubbleColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_chat_local_message_background_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_chat_local_message_background)
        }

    val chatFooterBackgroundColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_chat_message_background_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_chat_message_background)
        }

    /**
     * In light mode the background is the primary color at alpha 0x0A (10 of 255), which is even
     * fainter than the human-agent bubble.
     */
    val chatVirtualAgentInlineButtonBackgroundColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_chat_message_background_dark)
        } else {
            getColorPrimary(0x0A)
        }

    val chatTypingIndicatorColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_white)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_black)
        }

    /**
     * The attribute index is chosen by mode, and so is the array behind ujetAttrs, so the dark
     * index is only ever read from the dark array. Both modes share one resource fallback. The
     * other quick-reply colors below follow the same pattern.
     */
    val chatQuickReplyBackgroundColor: Int
        get() = ujetAttrs.getColor(if (isDarkModeEnabled) {
            UiResourceIds.styleable.UjetAttrs_ujet_colorChatQuickReplyButtonBackgroundDark
        } else {
            UiResourceIds.styleable.UjetAttrs_ujet_colorChatQuickReplyButtonBackground
        }, DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_chat_quick_reply_buttons_background_color))

    val chatQuickReplyButtonPressedBackgroundColorPrimary: Int
        get() = ujetAttrs.getColor(if (isDarkModeEnabled) {
            UiResourceIds.styleable.UjetAttrs_ujet_colorChatQuickReplyButtonPressedBackgroundDark
        } else {
            UiResourceIds.styleable.UjetAttrs_ujet_colorChatQuickReplyButtonPressedBackground
        }, DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_chat_quick_reply_buttons_background_color))

    val chatQuickReplyButtonStrokeColor: Int
        get() = ujetAttrs.getColor(if (isDarkModeEnabled) {
            UiResourceIds.styleable.UjetAttrs_ujet_colorChatQuickReplyButtonStrokeDark
        } else {
            UiResourceIds.styleable.UjetAttrs_ujet_colorChatQuickReplyButtonStroke
        }, DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_chat_quick_reply_buttons_stroke_color))

    val chatQuickReplyButtonTextColor: Int
        get() = ujetAttrs.getColor(if (isDarkModeEnabled) {
            UiResourceIds.styleable.UjetAttrs_ujet_colorChatQuickReplyButtonTextDark
        } else {
            UiResourceIds.styleable.UjetAttrs_ujet_colorChatQuickReplyButtonText
        }, DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_chat_quick_reply_buttons_text_color))

    val chatQuickReplyButtonPressedTextColor: Int
        get() = ujetAttrs.getColor(if (isDarkModeEnabled) {
            UiResourceIds.styleable.UjetAttrs_ujet_colorChatQuickReplyButtonPressedTextDark
        } else {
            UiResourceIds.styleable.UjetAttrs_ujet_colorChatQuickReplyButtonPressedText
        }, DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_chat_quick_reply_buttons_text_color))

    val chatQuickReplyTypeFace: Typeface?
        get() {
            val fontFile = ujetAttrs.getString(UiResourceIds.styleable.UjetAttrs_ujet_chatQuickReplyButtonTypeFace)
            if (fontFile != null) {
                return DesignUtil.findFont(applicationContext, fontFile, null)
            }
            return null
        }

    /**
     * getDimensionPixelSize rounds to whole pixels for both the theme value and the fallback. This
     * corner radius and the paddings and margins below return Int pixels.
     */
    val chatQuickReplyButtonCornerRadius: Int
        get() = ujetAttrs.getDimensionPixelSize(UiResourceIds.styleable.UjetAttrs_ujet_chatQuickReplyButtonCornerRadius,
                applicationContext.resources
                        .getDimensionPixelSize(UiResourceIds.dimen.ujet_chat_quick_reply_buttons_corner_radius))

    /**
     * The fallback is 1dp converted through dpToPx and then truncated. For example, at a density
     * of 2.625 this gives 2.625 and then 2 pixels.
     */
    val chatQuickReplyButtonStrokeWidth: Int
        get() = ujetAttrs.getDimensionPixelSize(UiResourceIds.styleable.UjetAttrs_ujet_chatQuickReplyButtonStrokeWidth, dpToPx(1f).toInt())

    val chatQuickReplyHorizontalPadding: Int
        get() = ujetAttrs.getDimensionPixelSize(UiResourceIds.styleable.UjetAttrs_ujet_chatQuickReplyButtonHorizontalPadding,
                applicationContext.resources
                        .getDimensionPixelSize(UiResourceIds.dimen.ujet_chat_quick_reply_buttons_horizontal_padding))

    val chatQuickReplyVerticalPadding: Int
        get() = ujetAttrs.getDimensionPixelSize(UiResourceIds.styleable.UjetAttrs_ujet_chatQuickReplyButtonVerticalPadding, applicationContext.resources
            .getDimensionPixelSize(UiResourceIds.dimen.ujet_chat_quick_reply_buttons_vertical_padding))

    val chatQuickReplyButtonVerticalMargins: Int
        get() = ujetAttrs.getDimensionPixelSize(UiResourceIds.styleable.UjetAttrs_ujet_chatQuickReplyButtonVerticalMargin, applicationContext.resources
            .getDimensionPixelSize(UiResourceIds.dimen.ujet_chat_quick_reply_buttons_vertical_margin))

    /**
     * The attribute holds a gravity int, and left alignment is used when the style does not set
     * one.
     */
    val chatQuickReplyGravity: Int
        get() = ujetAttrs.getInt(UiResourceIds.styleable.UjetAttrs_ujet_chatQuickReplyButtonAlignment, Gravity.LEFT)

    /**
     * Dark mode is used only when it is enabled in the configuration and the system is in night mode.
     */
    val isDarkModeEnabled: Boolean
        get() {
            // Masking uiMode keeps only the night bits. So UI_MODE_NIGHT_NO and
            // UI_MODE_NIGHT_UNDEFINED both count as not night.
            val systemDefault =
                applicationContext.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
            // The comparison with true makes the configuration flag count only when it is exactly
            // true. The system setting is read again on each call, so a change in night mode shows
            // up in later getter reads.
            return configuration.isDarkModeEnabled == true &&
                (systemDefault == android.content.res.Configuration.UI_MODE_NIGHT_YES)
        }

    /** Custom styles provided through the SDK configuration */
    val customStylesOptions: UjetStylesOptions?
        get() = configuration.ujetStylesOptions

    // Surveys
    val surveyFreeFormBackgroundColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_survey_free_form_gray_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_survey_free_form_gray_light)
        }

    val surveyStarColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_survey_gray_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_survey_stars_gray)
        }

    val surveyOutlineColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_survey_gray_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_survey_gray)
        }

    val surveyTitleColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_survey_gray)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_text_secondary_light)
        }

    //Dialog
    val dialogBackgroundColor: Int
        get() = if (isDarkModeEnabled) {
            colorWindowBackgroundDark
        } else {
            colorWindowBackground
        }

    val dialogTextColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_gray_light)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_gray)
        }

    val placeHolderTextColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_place_holder_text_color_light)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_place_holder_text_color_dark)
        }

    val textPrimaryColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_text_primary_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_text_primary_light)
        }

    val textSecondaryColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_text_secondary_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_text_secondary_light)
        }

    val textTertiaryColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_text_tertiary_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_text_tertiary_light)
        }

    val disabledTextColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_text_tertiary_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_disabled_text)
        }

    val textFocusBackgroundColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_text_focus_background_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_text_focus_background)
        }

    val textLoadingViewColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_text_tertiary_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_disabled_text_mask)
        }

    /**
     * Returns a drawable resource id rather than a color, so callers must load the drawable
     * themselves.
     */
    val emailSuccessIcon: Int
        get() = if (isDarkModeEnabled) {
            UiResourceIds.drawable.ujet_email_success_icon_dark_mode
        } else {
            UiResourceIds.drawable.ujet_email_success_icon_light_mode
        }

    val contentCardButtonSecondaryBackgroundColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_content_card_button_secondary_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_content_card_button_secondary_light)
        }

    val contentCardButtonDisableSecondaryBackgroundColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_content_card_button_secondary_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_content_card_button_secondary_light)
        }

    //Web Form
    val webFormTitleTextColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_chat_web_form_title_text_color_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_chat_web_form_title_text_color)
        }

    val webFormErrorTextColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_chat_web_form_error_text_color_dark)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_chat_web_form_error_text_color)
        }

    val dividerBackgroundColor: Int
        get() = if (isDarkModeEnabled) {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_gray)
        } else {
            DesignUtil.getColor(applicationContext, UiResourceIds.color.ujet_gray_light)
        }

    companion object {
        /**
         * Suffixes appended to the configured style's resource name to find the sub-style for each
         * mode.
         */
        private const val LIGHT_THEME = "Light"
        private const val DARK_THEME = "Dark"

        /**
         * Holding the instance weakly lets it be collected when no caller keeps it. The next
         * getInstance call then builds a fresh one.
         */
        private var reference: WeakReference<UjetStyle>? = null

        @JvmStatic
        fun getInstance(context: Context, configuration: Configuration): UjetStyle {
            // While an instance is still reachable it is returned as is, and the context and
            // configuration passed in this time are not used.
            val instance = reference?.get()
            if (instance != null) {
                return instance
            }
            // Each mode resolves its own style id on its own. If only one sub-style exists, the
            // other mode reads the base style.
            val lightStyleId = getUjetStyleId(context, LIGHT_THEME, configuration)
            // obtainStyledAttributes with an explicit style id reads the UjetAttrs values from
            // that style into an array. Every styleable index used by the getters points into this
            // array.
            val attributesArrayLight = context.obtainStyledAttributes(lightStyleId, UiResourceIds.styleable.UjetAttrs)
            val darkStyleId = getUjetStyleId(context, DARK_THEME, configuration)
            val attributesArrayDark = context.obtainStyledAttributes(darkStyleId, UiResourceIds.styleable.UjetAttrs)

            val newInstance = UjetStyle(context, configuration, attributesArrayLight, attributesArrayDark)
            // The reference is replaced only after construction finishes, so a failure while
            // reading the styles leaves no instance cached.
            reference = WeakReference(newInstance)
            return newInstance
        }

        /**
         * Finds the sub-style named after the configured style plus a mode suffix.
         * Resources.getResourceName throws NotFoundException when configuration.ujetStyleId is not
         * a valid resource id.
         */
        private fun getUjetStyleId(context: Context, theme: String, configuration: Configuration): Int {
            val styleId = configuration.ujetStyleId
            val resources = context.resources
            val styleName = resources.getResourceName(styleId)
            // getResourceName returns a fully qualified "package:type/entry" name. So a base style
            // "pkg:style/Base" with the "Dark" suffix looks up "pkg:style/Base.Dark".
            val ujetStyleName = String.format("%s.%s", styleName, theme)
            var ujetStyleId = resources.getIdentifier(ujetStyleName, "style", context.packageName)
            // getIdentifier returns 0 when no resource has that name, and in that case the base
            // style itself is used for this mode.
            if (ujetStyleId == 0) {
                ujetStyleId = styleId
            }
            return ujetStyleId
        }
    }
}
