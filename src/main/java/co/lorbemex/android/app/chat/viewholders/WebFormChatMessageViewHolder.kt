/*
 * Renders a chat message as a web form card with an optional image, title, subtitle, status and
 * timestamp. bind fills the text and visibility and sets default colours and sizes, then calls
 * applyFormStyle to apply the configured card style over those defaults. After styling, bind wires
 * the click, binds the timestamp, dims a completed form and builds the accessibility text. The
 * order matters because the completed-form dimming reads the text colours that styling has just
 * set.
 */
package co.lorbemex.android.app.chat.viewholders

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.R
import co.lorbemex.android.app.chat.ChatAdapterInteractor
import co.lorbemex.android.commons.domain.chat.WebForm
import co.lorbemex.android.commons.domain.chat.message.WebFormChatMessage
import co.lorbemex.android.commons.extensions.loadRemoteImage
import co.lorbemex.android.modulemanager.common.ui.domain.FontStyle
import co.lorbemex.android.ui.UiResourceIds
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.DesignUtil
import co.lorbemex.android.ui.util.StyleUtil
import com.google.android.material.imageview.ShapeableImageView

internal class WebFormChatMessageViewHolder(
    adapter: ChatAdapterInteractor,
    parent: ViewGroup,
    context: FragmentActivity,
    ujetStyle: UjetStyle
) : ChatMessageViewHolder(
    adapter,
    context,
    ujetStyle,
    BaseChatMessageViewHolder.inflate(
        context,
        parent,
        UiResourceIds.layout.ujet_view_chat_web_form
    )
) {

    /**
     * These views are looked up once per holder and reused on every bind.
     */
    private val cardLayout = itemView.findViewById<View>(UiResourceIds.id.card_layout)
    private val image = itemView.findViewById<ShapeableImageView>(UiResourceIds.id.image)
    private val titleView = itemView.findViewById<TextView>(UiResourceIds.id.title)
    private val subtitleView = itemView.findViewById<TextView>(UiResourceIds.id.subtitle)
    private val statusView = itemView.findViewById<TextView>(UiResourceIds.id.status)
    private val dotSeparatorView = itemView.findViewById<TextView>(UiResourceIds.id.dot_separator)
    /**
     * This is null when no form card style is configured, so every lookup below falls back to a
     * default.
     */
    private val formCardStyle = configuration.stylesOptions?.chatStyles?.formCard

    fun applyFormStyle(context: Context, webForm: WebForm) {
        // The corner radius defaults to 10 dp and is turned into an Int by way of its string form.
        val cornerRadius = (formCardStyle?.cornerRadius ?: 10).toString().toInt()
        val dpConverted = DesignUtil.dpToPx(context, cornerRadius)
        // The image height defaults to 90 dp and is then converted to pixels.
        val heightInDp = (formCardStyle?.image?.height ?: 90).toString().toInt()
        val heightInPx = style.dpToPx(heightInDp).toInt()
        StyleUtil.applyCornerRadiusToImageView(image, dpConverted)
        val webFormImageUrl = webForm.image
        // The image value is first tried as a drawable resource name in the app package, and
        // getIdentifier returns 0 when there is none.
        val imageResourceId = if (webFormImageUrl != null)
            context.resources.getIdentifier(webFormImageUrl, "drawable", context.packageName) else 0
        // Clears any drawable left from an earlier bind so a reused holder does not show an old
        // image.
        image.setImageDrawable(null)
        if (imageResourceId != 0) {
            image.visibility = View.VISIBLE
            image.setImageDrawable(ContextCompat.getDrawable(context, imageResourceId))
        } else {
            // A value that is not a resource name is loaded as a remote image, which hides itself
            // if loading fails. With a null value the image stays hidden, as bind set it.
            if (webFormImageUrl != null) {
                image.visibility = View.VISIBLE
                image.loadRemoteImage(webFormImageUrl,
                    onError = { image.visibility = View.GONE })
            }
        }
        // Sets full width with the configured height in pixels, for example 90 dp at 3x density
        // gives 270 px.
        image.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            heightInPx
        )
        var backgroundColor =
            StyleUtil.getColorResIdByName(context, formCardStyle?.backgroundColor)
        // A zero result means no colour resource matched the configured name, so the default card
        // background for the current theme is used.
        if (backgroundColor == 0)
            backgroundColor = if (style.isDarkModeEnabled)
                UiResourceIds.color.ujet_content_card_background_color_dark
            else UiResourceIds.color.ujet_content_card_background_color

        backgroundColor.also { colorId ->
            StyleUtil.updateBackgroundStyle(
                cardLayout,
                colorId,
                (formCardStyle?.cornerRadius ?: 10).toString(),
                formCardStyle?.border
            )
        }
        val borderColorId = StyleUtil.getColorResIdByName(context, formCardStyle?.border?.color)
        // The image corner shrinks only when a border colour resolves to a resource.
        if (borderColorId != 0) {
            val width = (formCardStyle?.border?.width ?: 0) * 1F
            val borderWidth = style.dpToPx(width).toInt()
            // Keep the image corners inside the card border
            if (borderWidth != 0)
                // The radius shrinks by half the border width. For example, a 30 px radius with a
                // 6 px border becomes 27 px.
                StyleUtil.applyCornerRadiusToImageView(
                    image,
                    (dpConverted - borderWidth / 2F)
                )
        }
        // The padding depends on whether the card has any image value at all.
        StyleUtil.applyPaddingToCardLayout(
            context,
            dpConverted,
            style,
            formCardStyle?.border,
            cardLayout,
            webFormImageUrl.isNullOrEmpty()
        )
        (formCardStyle?.title?.font?.style ?: formCardStyle?.font?.style
        ?: FontStyle.Style.BOLD.value)?.let { titleStyle ->
            StyleUtil.updateFontStyle(
                context,
                titleView,
                titleStyle,
                formCardStyle?.title?.font?.family ?: formCardStyle?.font?.family,
                formCardStyle?.title?.font?.size ?: formCardStyle?.font?.size,
                (formCardStyle?.title?.font?.colorReference
                    ?: formCardStyle?.font?.colorReference),
                style
            )
        }
        // Unlike the title, the subtitle has no bold default, so its style may be null.
        StyleUtil.updateFontStyle(
            context,
            subtitleView,
            formCardStyle?.subtitle?.font?.style ?: formCardStyle?.font?.style,
            formCardStyle?.subtitle?.font?.family
                ?: formCardStyle?.font?.family,
            formCardStyle?.subtitle?.font?.size
                ?: formCardStyle?.font?.size,
            (formCardStyle?.subtitle?.font?.colorReference
                ?: formCardStyle?.font?.colorReference),
            style
        )
        // The status text and dot separator use the tertiary text style with the timestamp font.
        // The dot's colour is overridden only when a colour resource resolves.
        configuration.stylesOptions?.chatStyles?.timeStamps?.font.let {
            UjetViewStyler.styleTertiaryText(style, statusView)
            UjetViewStyler.overrideTypeface(style, statusView)
            StyleUtil.updateFontStyle(this.context, statusView, it, style)
            UjetViewStyler.styleTertiaryText(style, dotSeparatorView)
            val dotColor = StyleUtil.getColorResIdByName(this.context, it?.colorReference)
            if (dotColor != 0) {
                dotSeparatorView.setTextColor(ContextCompat.getColor(this.context, dotColor))
            }
        }
    }

    fun bind(message: WebFormChatMessage) {
        val webForm = message.webForm
        webForm.smartActionId

        titleView.text = webForm.title
        subtitleView.text = webForm.subtitle
        // The image starts hidden, and applyFormStyle shows it again only when there is an image
        // value.
        image.visibility = View.GONE
        val subtitle = webForm.subtitle
        subtitleView.visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        val title = webForm.title
        titleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
        val status = webForm.status

        // Only an exactly empty status hides the dot separator.
        if (status == "") {
            dotSeparatorView.visibility = View.GONE
        } else {
            dotSeparatorView.visibility = View.VISIBLE
        }
        statusView.text = status
        // These defaults are set before applyFormStyle, so any configured font size or colour
        // replaces them.
        titleView.setTextColor(style.colorPrimary)
        UjetViewStyler.stylePrimaryText(style, subtitleView)
        titleView.textSize = style.pxToSp(16F)
        subtitleView.textSize = style.pxToSp(14F)

        applyFormStyle(context, webForm)
        cardLayout.setOnClickListener {
            // The click passes the message and its adapter position to the listener, if one is
            // set.
            adapter.itemClickListener?.onWebFormClicked(
                message,
                adapterPosition
            )
        }

        bindTimestamp(itemView, message, true)

        if (webForm.isCompleted) {
            // Dimming applies only when the title is more than half opaque. For example, alpha 255
            // is dimmed and alpha 100 is left as it is, which keeps faint colours from fading
            // further.
            if (Color.alpha(titleView.currentTextColor) > 128) {
                val titleColor = UjetViewStyler.getDisabledColor(titleView.currentTextColor)
                titleView.setTextColor(titleColor)
                val subtitleColor = UjetViewStyler.getDisabledColor(subtitleView.currentTextColor)
                subtitleView.setTextColor(subtitleColor)
            }
            // A completed form card no longer responds to taps.
            cardLayout.isClickable = false
        }

        // The spoken description joins the card label with the title, subtitle and status, using
        // empty text in place of a null title or subtitle.
        cardLayout.contentDescription =
            context.getString(R.string.ujet_chat_form_card_accessibility) + ". " +
                "${webForm.title.orEmpty()}.  ${webForm.subtitle.orEmpty()}. ${webForm.status}"
    }
}
