/*
 * Styles an end button with a font; visibility starts as true rather than null.
 */
package co.lorbemex.android.ui.domain

import co.lorbemex.android.commons.libs.uson.SerializedName

data class EndButtonStyle(
        @SerializedName("visible")
        var visible: Boolean? = true,

        @SerializedName("font")
        var font: FontStyle? = null)
