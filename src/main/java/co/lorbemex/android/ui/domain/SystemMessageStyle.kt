/*
 * Style for system messages: color and corner radius as plain strings, plus nested border, font
 * and button styles, each nullable and null by default.
 */
package co.lorbemex.android.ui.domain

import co.lorbemex.android.commons.libs.uson.SerializedName

data class SystemMessageStyle(
    @SerializedName("background_color_reference")
    var backgroundColor: String? = null,

    @SerializedName("corner_radius")
    var cornerRadius: String? = null,

    @SerializedName("border")
    var border: BorderStyle? = null,

    @SerializedName("font")
    var font: FontStyle? = null,

    @SerializedName("button_style")
    var buttonStyle: ButtonStyle? = null
)
