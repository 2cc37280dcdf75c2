package co.lorbemex.android.api.request

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * Answers of a survey, keyed by question id (PUT {commType}/{commId}/survey).
 */
class SurveyRequest(
    @SerializedName("answers")
    val answers: Map<Int, String>
)
