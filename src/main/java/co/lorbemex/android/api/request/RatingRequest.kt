package co.lorbemex.android.api.request

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * The end user's rating of a session (PUT {commType}/{commId}/rating).
 */
class RatingRequest(
    @SerializedName("rating")
    private val rating: Int,
    @SerializedName("feedback")
    private val feedback: String?
)
