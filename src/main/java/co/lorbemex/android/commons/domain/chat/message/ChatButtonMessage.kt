/*
 * Holds one button attached to a chat message: its title, action, link and event parameters. Each
 * is tied to a wire key by SerializedName, and all are optional.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.libs.uson.SerializedName
import java.io.Serializable
import java.util.HashMap

data class ChatButtonMessage(
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("action")
    val action: String? = null,
    @SerializedName("link")
    val link: String? = null,
    @SerializedName("event_params")
    val eventParams: HashMap<String, Any>? = null,
) : Serializable
