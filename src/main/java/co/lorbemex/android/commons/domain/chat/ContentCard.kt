/*
 * Describes a chat card with text, images, buttons, a link and event parameters. Every field is
 * nullable and defaults to null, and the class is java.io.Serializable.
 */
package co.lorbemex.android.commons.domain.chat

import co.lorbemex.android.commons.libs.uson.SerializedName
import java.io.Serializable

data class ContentCard(
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("subtitle")
    val subtitle: String? = null,
    @SerializedName("body")
    val body: String? = null,
    @SerializedName("images")
    val images: List<String>? = null,
    @SerializedName("buttons")
    val buttons: List<ContentCardButton>? = null,
    @SerializedName("link")
    val link: String? = null,
    @SerializedName("event_params")
    val eventParams: HashMap<String, Any>? = null
) : Serializable
