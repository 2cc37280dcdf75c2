/*
 * Holds the style settings for a content card: card-level background colour and corner radius,
 * plus nested font, border, text, image and two button styles.
 */
package co.lorbemex.android.ui.domain

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * Every property is nullable and starts as null; backgroundColor is read from the key
 * background_color_reference, and corner radius is kept as a string.
 */
data class ContentCardStyle(
        @SerializedName("background_color_reference")
        var backgroundColor: String? = null,

        @SerializedName("corner_radius")
        var cornerRadius: String? = null,

        @SerializedName("font")
        var font: FontStyle? = null,

        @SerializedName("border")
        var border: BorderStyle? = null,

        @SerializedName("title")
        var title: TextStyle? = null,

        @SerializedName("subtitle")
        var subtitle: TextStyle? = null,

        @SerializedName("body")
        var body: TextStyle? = null,

        @SerializedName("image")
        var image: ImageStyle? = null,

        @SerializedName("primary_button")
        var primaryButton: ButtonStyle? = null,

        @SerializedName("secondary_button")
        var secondaryButton: ButtonStyle? = null
)
