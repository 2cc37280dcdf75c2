package co.lorbemex.android.data.model

import co.lorbemex.android.commons.domain.chat.message.ChatMessageContent
import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * One message of a chat history interaction: who sent it ("end_user" or an agent identity), when
 * (epoch seconds), its content and the sender's name and avatar.
 */
data class Entries(
    @SerializedName("sender")
    val sender: String? = null,

    @SerializedName("timestamp")
    val timestamp: Long? = null,

    @SerializedName("content")
    val content: ChatMessageContent? = null,

    @SerializedName("user_data")
    val userData: UserData? = null
)
