/*
 * Holds the error screen's collaborators and the data needed to resend a survey. The fragment
 * reads these public fields directly. loadSurveyData parses the saved answers JSON from the rate
 * repository's preferences into a SurveyRequest, keeps its answers, and reads the saved sign-off
 * text. Either value stays null when nothing was saved or parsing gives no request.
 */
package co.lorbemex.android.app.survey.error

import co.lorbemex.android.api.request.SurveyRequest
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.survey.usecase.SendSurvey
import co.lorbemex.android.data.LocalRepository

class SurveyErrorPresenter(
    val view: SurveyErrorContract.View,
    val localRepository: LocalRepository,
    val useCaseHandler: UseCaseHandler,
    val sendSurvey: SendSurvey,
    val errorType: SurveyErrorType
) : SurveyErrorContract.Presenter {

    var answers: Map<Int, String>? = null
    var signOffText: String? = null

    fun loadSurveyData() {
        val rateRepository = localRepository.rateRepository
        val surveyRequest = rateRepository.uson.fromJson(
            rateRepository.preferences.getString("co.lorbemex.android.survey.answers", null),
            SurveyRequest::class.java)
        // A null parse result leaves answers null rather than failing here.
        answers = surveyRequest?.answers
        signOffText = localRepository.rateRepository.preferences.getString("co.lorbemex.android.survey.sign_off_text", null)
    }
}
