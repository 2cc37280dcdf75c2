/*
 * Binds a chat content card (image, title, subtitle, body and a column of generated buttons) into
 * a RecyclerView item and styles it from an optional ContentCardStyle layered over UjetStyle
 * defaults. bind clears the button container and buttonMap, creates a FancyButton for each card
 * button that has a title, and then calls applyCustomStyles. applyCustomStyles reads buttonMap to
 * apply the primary and secondary overrides, so the buttons must exist before styling runs. Clicks
 * are reported through CardClickedCallback and may open links in a browser. A companion map shared
 * by all holders records the positions where an auto-reply button was pressed, so those buttons
 * render disabled on later binds.
 */
package co.lorbemex.android.ui.adapters.viewholders

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.recyclerview.widget.RecyclerView
import co.lorbemex.android.commons.domain.chat.ContentCard
import co.lorbemex.android.commons.domain.chat.ContentCardButton
import co.lorbemex.android.commons.extensions.loadRemoteImage
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.modulemanager.common.ui.domain.ContentCardStyle
import co.lorbemex.android.modulemanager.common.ui.domain.FontStyle
import co.lorbemex.android.modulemanager.entrypoints.log.Logger
import co.lorbemex.android.ui.UiResourceIds
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.DesignUtil
import co.lorbemex.android.ui.util.StyleUtil
import com.google.android.material.imageview.ShapeableImageView

/**
 * adapterPosition is fixed when the holder is constructed. It is the value passed to
 * onCardButtonClicked and the key used in autoReplyTriggerMap.
 */
class ContentCardViewHolder(
    itemView: View,
    private val contentCardStyle: ContentCardStyle?,
    private val ujetStyle: UjetStyle,
    private val adapterPosition: Int
) : RecyclerView.ViewHolder(itemView) {

    private val cardLayout: View = itemView.findViewById(UiResourceIds.id.card_layout)
    private val buttonLayout: LinearLayout = itemView.findViewById(UiResourceIds.id.button_container)
    private val image: ShapeableImageView = itemView.findViewById(UiResourceIds.id.image)
    private val title: TextView = itemView.findViewById(UiResourceIds.id.title)
    private val subtitle: TextView = itemView.findViewById(UiResourceIds.id.subtitle)
    private val messageBody: TextView = itemView.findViewById(UiResourceIds.id.message_body)
    /**
     * Groups this holder's generated buttons by style key so applyCustomStyles can restyle them.
     * It is cleared on every bind. Buttons whose style is neither primary nor secondary are never
     * recorded here.
     */
    private val buttonMap: HashMap<String, ArrayList<FancyButton>> = HashMap()
    /**
     * Becomes true as soon as any bound button has a non-empty link. While it is true, the
     * card-level click does nothing and the card is not announced as a link.
     */
    private var isButtonContainsLink = false

    // Track which position has triggered the auto reply
    companion object {
        const val PRIMARY_BUTTON = "primary"
        const val SECONDARY_BUTTON = "secondary"

        /**
         * Shared by every holder and kept across rebinds. Only true is ever written, and bind
         * checks containsKey, so the mere presence of a position marks its auto-reply as used.
         */
        var autoReplyTriggerMap: LinkedHashMap<Int, Boolean> = LinkedHashMap()
    }

    /**
     * Interface for notifying card click events
     */
    interface CardClickedCallback {
        /**
         * @param contentCard - The card object
         */
        fun onCardClicked(contentCard: ContentCard)

        /**
         * @param card - The clicked button
         * @param contentCard - The card object
         * @param adapterPosition - The position
         */
        fun onCardButtonClicked(card: ContentCardButton, contentCard: ContentCard, adapterPosition: Int)
    }

    /**
     * Buttons with an unknown or null style get no colour styling and are not recorded in
     * buttonMap. They still get the typeface, full-width layout params and the 48dp minimum
     * height.
     */
    private fun applyButtonStyle(button: FancyButton, styleValue: String?) {
        when (styleValue) {
            PRIMARY_BUTTON -> {
                UjetViewStyler.stylePrimaryContentCardButton(ujetStyle, button)
                updateButtonMap(button, PRIMARY_BUTTON)
            }
            SECONDARY_BUTTON -> {
                UjetViewStyler.styleSecondaryContentCardButton(ujetStyle, button)
                updateButtonMap(button, SECONDARY_BUTTON)
            }
        }

        button.apply {
            setCustomTypeFace(ujetStyle.typeFace)
            RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // An 8dp top margin separates the stacked buttons inside the vertical container.
                topMargin = DesignUtil.dpToPx(context, 8).toInt()
                layoutParams = this
            }
            minimumHeight = ujetStyle.dpToPx(48F).toInt()
        }
    }

    /**
     * The first button of a style creates that style's list, and later buttons are appended in
     * creation order.
     */
    private fun updateButtonMap(
        button: FancyButton,
        style: String
    ) {
        if (buttonMap[style] == null) {
            buttonMap[style] = arrayListOf(button)
        } else {
            buttonMap[style]?.add(button)
        }
    }

    /**
     * When no style is configured, the corner radius defaults to 16 and the image height to 160
     * dp. cornerRadius is parsed as an integer here but passed as a string to
     * updateBackgroundStyle.
     */
    private fun applyCustomStyles(context: Context, card: ContentCard) {
        val cornerRadius = contentCardStyle?.cornerRadius?.toInt() ?: 16
        val cornerRadiusInDp = DesignUtil.dpToPx(context, cornerRadius)
        val imageHeight = contentCardStyle?.image?.height?.toFloat() ?: 160.toFloat()
        val imageHeightInPx = ujetStyle.dpToPx(imageHeight).toInt()

        // Apply corner radius to image
        StyleUtil.applyCornerRadiusToImageView(image, cornerRadiusInDp)

        // Only the first image name is used. It is first looked up as a drawable in the app
        // package. A lookup result of 0 sends the value to loadRemoteImage instead, and a failed
        // remote load hides the image view.
        card.images?.firstOrNull().run {
            val imageResId = if (this != null) {
                context.resources.getIdentifier(this, "drawable", context.packageName)
            } else {
                0
            }

            if (imageResId != 0) {
                val drawable = ContextCompat.getDrawable(context, imageResId)
                image.setImageDrawable(drawable)
            } else {
                // Load remote image
                image.loadRemoteImage(this@run,
                    onError = {
                        // Hide the image view if it fails to fetch the image
                        image.visibility = View.GONE
                    }
                )
            }
        }

        // Apply image height
        image.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            imageHeightInPx
        )

        // Get background color
        // Fall back to the default background color when none is configured
        val backgroundColorResId = StyleUtil.getColorResIdByName(context, contentCardStyle?.backgroundColor).run {
            // A result of 0 is treated as no configured colour, and the default card background is
            // then chosen by isDarkModeEnabled.
            if (this == 0) {
                if (ujetStyle.isDarkModeEnabled) {
                    UiResourceIds.color.ujet_content_card_background_color_dark
                } else {
                    UiResourceIds.color.ujet_content_card_background_color
                }
            } else {
                this
            }
        }

        // Apply background color
        StyleUtil.updateBackgroundStyle(
            cardLayout,
            backgroundColorResId, contentCardStyle?.cornerRadius ?: 16.toString(), contentCardStyle?.border
        )

        // Despite its name, this holds a colour resource id. A non-zero value means the border
        // colour resolved.
        val isBorderProvided =
            StyleUtil.getColorResIdByName(context, contentCardStyle?.border?.color)

        if (isBorderProvided != 0) {
            val borderWidth = contentCardStyle?.border?.width?.toFloat() ?: 0F
            val borderWidthInPx = ujetStyle.dpToPx(borderWidth).toInt()
            if (borderWidthInPx != 0) {
                // Shrinks the image corner radius by half the border width so the image corners
                // sit inside the border. For example, a 32px radius with a 4px border gives 30px.
                StyleUtil.applyCornerRadiusToImageView(image, (cornerRadiusInDp - borderWidthInPx/2F))
            }
        }

        // Apply padding
        StyleUtil.applyPaddingToCardLayout(
            context,
            cornerRadiusInDp,
            ujetStyle,
            contentCardStyle?.border,
            cardLayout,
            card.images.isNullOrEmpty()
        )

        // Apply the font styling to title
        StyleUtil.updateFontStyle(
            context,
            title,
            style = contentCardStyle?.font?.style,
            family = contentCardStyle?.font?.family,
            size = contentCardStyle?.font?.size,
            colorReference = contentCardStyle?.font?.colorReference,
            ujetStyle
        )

        // Overrides the generic font call above with title-specific values, which fall back to the
        // generic font. The title defaults to bold when neither level sets a style.
        StyleUtil.updateFontStyle(
            context,
            title,
            style = contentCardStyle?.title?.font?.style
                ?: contentCardStyle?.font?.style
                ?: FontStyle.Style.BOLD.value,
            family = contentCardStyle?.title?.font?.family ?: contentCardStyle?.font?.family,
            size = contentCardStyle?.title?.font?.size ?: contentCardStyle?.font?.size,
            colorReference = contentCardStyle?.title?.font?.colorReference
                ?: contentCardStyle?.font?.colorReference,
            ujetStyle
        )

        // The subtitle follows the same fallback as the title, including the bold default.
        StyleUtil.updateFontStyle(
            context,
            subtitle,
            style = contentCardStyle?.subtitle?.font?.style
                ?: contentCardStyle?.font?.style
                ?: FontStyle.Style.BOLD.value,
            family = contentCardStyle?.subtitle?.font?.family ?: contentCardStyle?.font?.family,
            size = contentCardStyle?.subtitle?.font?.size  ?: contentCardStyle?.font?.size,
            colorReference = contentCardStyle?.subtitle?.font?.colorReference ?: contentCardStyle?.font?.colorReference,
            ujetStyle
        )

        // The body falls back to the generic font but has no bold default.
        StyleUtil.updateFontStyle(
            context,
            messageBody,
            style = contentCardStyle?.body?.font?.style  ?: contentCardStyle?.font?.style,
            family = contentCardStyle?.body?.font?.family ?: contentCardStyle?.font?.family,
            size = contentCardStyle?.body?.font?.size ?: contentCardStyle?.font?.size,
            colorReference = contentCardStyle?.body?.font?.colorReference ?: contentCardStyle?.font?.colorReference,
            ujetStyle
        )

        // This runs only over buttons that applyButtonStyle recorded during bind. Font is applied
        // first, then background, corner radius and border.
        buttonMap[PRIMARY_BUTTON]?.forEach { button ->
            StyleUtil.updateFontStyle(
                context,
                button,
                contentCardStyle?.primaryButton?.font,
                ujetStyle
            )
            StyleUtil.updateBackgroundStyle(
                button,
                contentCardStyle?.primaryButton?.backgroundColor,
                contentCardStyle?.primaryButton?.cornerRadius,
                contentCardStyle?.primaryButton?.border
            )
        }

        buttonMap[SECONDARY_BUTTON]?.forEach { button ->
            StyleUtil.updateFontStyle(
                context,
                button,
                contentCardStyle?.secondaryButton?.font,
                ujetStyle
            )
            StyleUtil.updateBackgroundStyle(
                button,
                contentCardStyle?.secondaryButton?.backgroundColor,
                contentCardStyle?.secondaryButton?.cornerRadius,
                contentCardStyle?.secondaryButton?.border
            )
        }
    }

    /**
     * Open the given URL in the default browser.
     *
     * @param context The context to use for starting the activity.
     * @param url - The URL to open.
     */
    private fun openUrlInBrowser(context: Context, url: String) {
        // When no activity can handle the URL, the ActivityNotFoundException is logged as a
        // warning and the click has no further effect.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Logger.w(e, e.message)
        }
    }
    /**
     * Binds card data to the widgets in the ViewHolder
     *
     * @param contentCard - The card object
     * @param accessibilityUserRole - role description
     */
    fun bind(
        context: Context,
        contentCard: ContentCard,
        accessibilityUserRole: String,
        accessibilityLinkRole: String,
        callback: CardClickedCallback?
    ) {
        // Visibility is restored on every bind because a failed image load hides the view and
        // holders are reused.
        image.visibility = View.VISIBLE

        // Start with populating rest of the card view
        title.text = contentCard.title
        subtitle.text = contentCard.subtitle
        messageBody.text = contentCard.body

        // Set basic styles
        UjetViewStyler.stylePrimaryText(ujetStyle, title)
        UjetViewStyler.stylePrimaryText(ujetStyle, subtitle)
        UjetViewStyler.stylePrimaryText(ujetStyle, messageBody)

        // These base sizes are converted with pxToSp. applyCustomStyles runs afterwards and may
        // replace them with configured font sizes.
        title.textSize = ujetStyle.pxToSp(20F)
        subtitle.textSize = ujetStyle.pxToSp(14F)
        messageBody.textSize = ujetStyle.pxToSp(14F)

        // Clearing the container, map and flag first stops buttons from a previously bound card
        // being shown, restyled or counted as links.
        buttonLayout.removeAllViews()
        buttonMap.clear()
        isButtonContainsLink = false
        contentCard.buttons?.forEach { cardButton ->
            if (cardButton.title.isNullOrEmpty()) return@forEach

            // Buttons with a null or empty title are skipped before this point, so they take no
            // style and no map entry.
            val button = FancyButton(context).apply {
                text = cardButton.title
                applyButtonStyle(this, cardButton.style)
                setOnClickListener {
                    // On click, the callback fires first, then the link opens, then the auto-reply
                    // is recorded. Recording does not disable the button now; disabling happens on
                    // the next bind of this position.
                    callback?.onCardButtonClicked(cardButton, contentCard, adapterPosition)
                    // Handle card action link
                    cardButton.link?.let { link ->
                        openUrlInBrowser(context, link)
                    }
                    if (cardButton.autoReply == true) {
                        autoReplyTriggerMap[adapterPosition] = true
                    }
                }

                // Disable button action if link is empty and autoReply is true on any of the buttons
                if (autoReplyTriggerMap.containsKey(adapterPosition)) {
                    // For example, after an auto-reply button at position 3 is pressed, rebinding
                    // position 3 disables each button that has autoReply true and no link. Buttons
                    // that have a link stay enabled.
                    if (cardButton.link.isNullOrEmpty() && cardButton.autoReply == true) {
                        this.isEnabled = false
                    }
                }
                // The OR keeps the flag true once any earlier button has set it.
                isButtonContainsLink = !cardButton.link.isNullOrEmpty() || isButtonContainsLink
                buttonLayout.addView(this)
            }
        }

        // Apply all the custom styles for the content card components
        applyCustomStyles(context, contentCard)

        subtitle.visibility = if (contentCard.subtitle.isNullOrBlank()) View.GONE else View.VISIBLE

        cardLayout.setOnClickListener {
            // When any button owns a link, a card tap neither notifies the callback nor opens the
            // card link.
            if (!isButtonContainsLink) {
                callback?.onCardClicked(contentCard)
                contentCard.link?.let { url ->
                    openUrlInBrowser(context, url)
                }
            }
        }

        // Only announce the card as a link when the card itself opens one; otherwise drop its click action
        if (contentCard.link.isNullOrEmpty() || isButtonContainsLink) {
            // This delegate removes the click action and marks the node not clickable. Screen
            // readers then do not offer the card as actionable when it has no link of its own or a
            // button owns the link.
            cardLayout.accessibilityDelegate = object : View.AccessibilityDelegate() {
                override fun onInitializeAccessibilityNodeInfo(view: View, info: AccessibilityNodeInfo) {
                    super.onInitializeAccessibilityNodeInfo(view, info)
                    val wrapper = AccessibilityNodeInfoCompat.wrap(info)
                    wrapper.roleDescription = ""
                    wrapper.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK)
                    wrapper.isClickable = false
                }
            }
        } else {
            // Otherwise the card has its own link and no button link, so its click is described
            // with the link role.
            AccessibilityUtil.changeAccessibilityClickDescription(cardLayout, accessibilityLinkRole)
        }

        // build readback
        cardLayout.contentDescription =
            accessibilityUserRole + ". " +contentCard.title.orEmpty() + ". " + contentCard.subtitle.orEmpty() + ". " + contentCard.body.orEmpty()
    }
}
