package co.lorbemex.android.data.model

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * Paging of the chat history; nextOffset is null on the last page.
 */
data class Pagination(
    @SerializedName("next_offset")
    val nextOffset: Int? = null
)
