/*
 * Sets an icon's image reference, integer size and position, each null by default, while
 * visibility starts as true; the icon property maps to the key image_reference.
 */
package co.lorbemex.android.ui.domain

import co.lorbemex.android.commons.libs.uson.SerializedName

data class IconStyle(
        @SerializedName("visible")
        var visible: Boolean? = true,

        @SerializedName("image_reference")
        var icon: String? = null,

        @SerializedName("size")
        var size: Int? = null,

        @SerializedName("position")
        var position: String? = null)
