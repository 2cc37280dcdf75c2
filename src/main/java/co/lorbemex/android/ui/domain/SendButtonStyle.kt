/*
 * Send button style read from serialized data; keys left unset keep the constructor defaults.
 */
package co.lorbemex.android.ui.domain

import co.lorbemex.android.commons.libs.uson.SerializedName

data class SendButtonStyle(
    @SerializedName("visible")
    var visible: Boolean? = true,

    @SerializedName("image_reference")
    var image: String? = null,

    @SerializedName("text_color")
    var textColor: String? = null
)
