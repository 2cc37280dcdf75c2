package co.lorbemex.android.commons.domain

import co.lorbemex.android.commons.libs.uson.SerializedName
import java.io.Serializable

/**
 * A link to an outside help page, offered as a channel of a menu or as a chat deflection option.
 */
data class ExternalDeflectionLink(
    @SerializedName("enabled") val enabled: Boolean = false,
    @SerializedName("display_name") val displayName: String? = null,
    @SerializedName("call_to_action") val callToAction: String? = null,
    @SerializedName("mobile_icon_id") val mobileIconId: String? = null,
    @SerializedName("url") val url: String? = null,
    @SerializedName("deflection_type") val deflectionType: String? = null
) : Serializable
