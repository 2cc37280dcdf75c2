/*
 * Carries only an optional integer image height, null by default.
 */
package co.lorbemex.android.ui.domain

import co.lorbemex.android.commons.libs.uson.SerializedName

data class ImageStyle(
        @SerializedName("height")
        var height: Int? = null)
