/*
 * Button styling mapped from JSON keys through SerializedName. It reuses BorderStyle and
 * FontStyle, and every field is nullable with a null default.
 */
package co.lorbemex.android.ui.domain

import co.lorbemex.android.commons.libs.uson.SerializedName

data class ButtonStyle(
    @SerializedName("background_color_reference")
    var backgroundColor: String? = null,
    @SerializedName("corner_radius")
    var cornerRadius: String? = null,
    @SerializedName("border")
    var border: BorderStyle? = null,
    @SerializedName("font")
    var font: FontStyle? = null,
)
