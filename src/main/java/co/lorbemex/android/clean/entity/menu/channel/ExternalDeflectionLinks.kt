/*
 * Channel holding external deflection links; linksList returns links as is, and Channels enables
 * it only when one link is enabled.
 */
package co.lorbemex.android.clean.entity.menu.channel

import co.lorbemex.android.commons.domain.ExternalDeflectionLink
import co.lorbemex.android.commons.libs.uson.SerializedName
import java.io.Serializable

data class ExternalDeflectionLinks(
    @SerializedName("links") val links: List<ExternalDeflectionLink>? = null
) : Channel(), Serializable {
    val linksList: List<ExternalDeflectionLink>?
        get() = links
}
