/*
 * Holds a survey's id, language, questions and sign-off text, each nullable, defaulting to null
 * and keyed by its SerializedName.
 */
package co.lorbemex.android.clean.entity.survey

import co.lorbemex.android.commons.libs.uson.SerializedName

data class Survey(
    @SerializedName("id")
    val id: Int? = null,

    @SerializedName("lang")
    val lang: String? = null,

    @SerializedName("questions")
    val questions: List<SurveyQuestion>? = null,

    @SerializedName("sign_off_display_text")
    val signOffText: String? = null,
)
