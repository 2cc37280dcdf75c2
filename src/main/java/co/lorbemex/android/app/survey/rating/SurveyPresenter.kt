/*
 * Loads the survey for the communication stored in the rate repository through the GetSurvey use
 * case, asks the view to draw each question according to its type string, collects answers keyed
 * by question id, and sends them through SendSurvey. loadSurvey must run first, since it fills
 * questions, surveyId and signOffText, which the later calls read. A second loadSurvey call never
 * fetches again; it redraws the cached questions instead. Submitting is blocked while a CSAT
 * question was shown but is unrated, and a failed send saves the answers and survey id in the rate
 * repository.
 */
package co.lorbemex.android.app.survey.rating

import androidx.annotation.VisibleForTesting
import co.lorbemex.android.api.request.SurveyRequest
import co.lorbemex.android.app.survey.error.SurveyErrorType
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.survey.usecase.GetSurvey
import co.lorbemex.android.clean.domain.survey.usecase.SendSurvey
import co.lorbemex.android.clean.entity.survey.SurveyQuestion
import co.lorbemex.android.data.LocalRepository

internal class SurveyPresenter(
    private val view: SurveyContract.View,
    private val localRepository: LocalRepository,
    private val useCaseHandler: UseCaseHandler,
    private val getSurvey: GetSurvey,
    private val sendSurvey: SendSurvey
) : SurveyContract.Presenter {
    /**
     * Maps question id to its answer text, such as a rating string; putAnswer never stores an
     * empty string here, so a non-empty map means at least one real answer.
     */
    private val answers = HashMap<Int, String>()
    private var questions: List<SurveyQuestion>? = null
    /**
     * Set when showQuestions draws a CSAT question; submitSurvey then requires csatRated before
     * sending.
     */
    private var hasCsat = false
    private var csatRated = false
    private var surveyId: Int? = null

    /**
     * The server's sign-off text of the survey, shown on the success page; also kept in the rate
     * repository for a resend from the error page.
     */
    var signOffText: String? = null
        private set
    /**
     * Set before the fetch starts and never reset, even after an error or a missing communication,
     * so every later loadSurvey call takes the redisplay branch.
     */
    @VisibleForTesting
    var surveyRequested = false
        private set

    fun getAnswer(key: Int): String? = answers[key]

    fun loadSurvey() {
        if (!surveyRequested) {
            view.setLoading(true)
            view.setSubmitEnabled(false)
            surveyRequested = true
            // Without a stored communication no request is made.
            val communication = localRepository.rateRepository.communication ?: return
            useCaseHandler.execute(getSurvey,
                GetSurvey.RequestValues(communication.communicationType,
                    communication.id
                ),
                object : UseCase.UseCaseCallback<GetSurvey.ResponseValue> {
                    override fun onSuccess(response: GetSurvey.ResponseValue) {
                        view.setLoading(false)
                        questions = response.survey.questions
                        surveyId = response.survey.id
                        signOffText = response.survey.signOffText
                        localRepository.rateRepository.setSignOffText(signOffText)
                        // if no question, then close the flow (nothing to do:)
                        if (questions?.isNotEmpty() == true) {
                            showQuestions()
                        } else {
                            localRepository.rateRepository.clear()
                            view.onSurveyFinished()
                        }
                    }

                    override fun onError() {
                        view.setLoading(false)
                        view.showError(SurveyErrorType.NONE)
                    }
                })
        } else {
            // Redisplay path, used when loadSurvey runs again: submit is re-enabled from the
            // answers kept so far before the questions are redrawn.
            questions?.run {
                if (isNotEmpty()) {
                    view.setSubmitEnabled(answers.isNotEmpty())
                    view.showContent()
                    showQuestions()
                }
            }
        }
    }

    private fun showQuestions() {
        questions?.run {
            for (q in this) {
                // The question id doubles as the view position; questions without an id or label
                // are skipped silently.
                val position = q.id ?: continue
                val label = q.displayText
                if (label.isNullOrEmpty()) continue
                val type = q.type
                // A null or unknown type clears the repository and finishes the flow, but the loop
                // still continues and onQuestionsLoaded is still called.
                if (type == null) {
                    localRepository.rateRepository.clear()
                    view.onSurveyFinished()
                    continue
                }
                when (type) {
                    SURVEY_TYPE_CSAT -> {
                        hasCsat = true
                        view.showCsatQuestion(position, label)
                    }
                    SURVEY_TYPE_STAR -> {
                        view.showStarQuestion(position, label)
                    }
                    SURVEY_TYPE_FREE_FORM -> {
                        view.showFreeFormQuestion(position, label)
                    }
                    // Enumeration and scale questions are drawn only when they come with at least
                    // one valid answer.
                    SURVEY_TYPE_ENUMERATION -> {
                        val answers = q.validAnswers
                        if (answers?.isNotEmpty() == true) {
                            view.showEnumerationQuestion(position, label, answers)
                        }
                    }
                    SURVEY_TYPE_SCALE -> {
                        val answers = q.validAnswers
                        if (answers?.isNotEmpty() == true) {
                            view.showScaleQuestion(position, label, answers)
                        }
                    }
                    else -> {
                        localRepository.rateRepository.clear()
                        view.onSurveyFinished()
                    }
                }
            }
            // Called after the loop even when every question was skipped.
            view.onQuestionsLoaded()
        }
    }

    /**
     * For example, rating 4 at position 2 stores answers[2] = "4"; a later rating of 0 removes
     * that entry, and nothing changes if no entry existed. For the CSAT question, csatRated
     * follows the latest rating, and the view's error is cleared.
     */
    fun onRatingChanged(isCsat: Boolean, rating: Int, position: Int) {
        val isAnswered = rating > 0
        if (isAnswered) {
            putAnswer(position, rating.toString())
        } else {
            if (answers.containsKey(position)) {
                putAnswer(position, "")
            }
        }
        if (isCsat) {
            csatRated = isAnswered
            view.setCsatState(false, csatRated)
        }
    }

    /**
     * Returns without sending when there are no answers or no stored communication.
     */
    fun submitSurvey() {
        if (hasCsat && !csatRated) {
            view.setCsatState(true, false)
            return
        }

        if (answers.isNotEmpty()) {
            localRepository.rateRepository.communication?.run {
                useCaseHandler.execute(sendSurvey,
                    SendSurvey.RequestValues(communicationType,
                        id, answers
                    ),
                    object : UseCase.UseCaseCallback<SendSurvey.ResponseValue> {
                        override fun onSuccess(response: SendSurvey.ResponseValue) {
                            localRepository.rateRepository.clear()
                            // The toggle is false, so success leads to navigateToSuccess with the
                            // survey id as a string, or null if none was loaded.
                            if (TOGGLE_SURVEY_LOAD_FROM_SERVER) {
                                view.onSurveyFinished()
                            } else {
                                view.navigateToSuccess(surveyId?.toString())
                            }
                        }

                        override fun onError() {
                            // Keeps the answers and survey id so the error page can resend them.
                            localRepository.rateRepository.apply {
                                saveSurvey(SurveyRequest(answers))
                                surveyId?.let { saveSurveyId(it) }
                            }
                            view.showError(SurveyErrorType.REQUEST_FAILED)
                        }
                    })
            }
        }
    }

    /**
     * @param answerKey if empty, it removes (unanswers) the question
     */
    fun putAnswer(questionId: Int, answerKey: String) {
        // Submit is enabled exactly when at least one answer remains after the change.
        if (answerKey.isNotEmpty()) {
            answers[questionId] = answerKey
        } else {
            answers.remove(questionId)
        }
        view.setSubmitEnabled(answers.isNotEmpty())
    }

    /**
     * These strings are compared with each question's type in showQuestions.
     */
    companion object {
        private const val SURVEY_TYPE_FREE_FORM = "free-form"
        private const val SURVEY_TYPE_CSAT = "csat"
        private const val SURVEY_TYPE_STAR = "star"
        private const val SURVEY_TYPE_SCALE = "scale"
        private const val SURVEY_TYPE_ENUMERATION = "enumeration"
        private const val TOGGLE_SURVEY_LOAD_FROM_SERVER = false
    }
}
