/*
 * Holds the consumer message bubble's look, where the key background_color_reference fills
 * backgroundColor and the key avatar fills icon.
 */
package co.lorbemex.android.ui.domain

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * All fields default to null, and cornerRadius is kept as a String.
 */
data class ConsumerMessageStyle(
        @SerializedName("background_color_reference")
        var backgroundColor: String? = null,
        @SerializedName("corner_radius")
        var cornerRadius: String? = null,
        @SerializedName("border")
        var border: BorderStyle? = null,
        @SerializedName("font")
        var font: FontStyle? = null,
        @SerializedName("avatar")
        var icon: IconStyle? = null
)
