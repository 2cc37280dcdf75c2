/*
 * Agent message styling decoded through SerializedName keys. The JSON key "avatar" fills icon, and
 * any field left unset stays null.
 */
package co.lorbemex.android.ui.domain

import co.lorbemex.android.commons.libs.uson.SerializedName

data class AgentMessageStyle(
    @SerializedName("background_color_reference")
    var backgroundColor: String? = null,
    @SerializedName("corner_radius")
    var cornerRadius: String? = null,
    @SerializedName("border")
    var border: BorderStyle? = null,
    @SerializedName("font")
    var font: FontStyle? = null,
    @SerializedName("avatar")
    var icon: IconStyle? = null,
)
