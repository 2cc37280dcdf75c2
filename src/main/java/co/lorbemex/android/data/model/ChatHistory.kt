/*
 * One page of past chat interactions, together with the pagination data returned alongside it.
 */
package co.lorbemex.android.data.model

import co.lorbemex.android.commons.libs.uson.SerializedName

data class ChatHistory(
    @SerializedName("chats")
    var chats: List<ChatInteraction>? = null,

    @SerializedName("pagination")
    var pagination: Pagination? = null

)
