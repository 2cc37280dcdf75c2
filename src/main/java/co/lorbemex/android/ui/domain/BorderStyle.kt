/*
 * Border color reference and width. Both are nullable and default to null.
 */
package co.lorbemex.android.ui.domain

import co.lorbemex.android.commons.libs.uson.SerializedName

data class BorderStyle(
    @SerializedName("color_reference")
    var color: String? = null,
    @SerializedName("width")
    var width: Int? = null
)
