/*
 * Internal root of the style data; chat is a read-only val, null by default.
 */
package co.lorbemex.android.ui.domain

import co.lorbemex.android.commons.libs.uson.SerializedName

internal data class UjetStyles(
    @SerializedName("chat")
    val chat: ChatStyles? = null
)
