package co.lorbemex.android.app.survey.rating

import android.widget.TextView
import co.lorbemex.android.app.survey.error.SurveyErrorType
import co.lorbemex.android.clean.entity.survey.ValidAnswer
import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView

/**
 * Contract between the survey rating screen and its presenter. Every position the presenter passes
 * to the view is a question id, not a list index.
 */
internal interface SurveyContract {
    interface View : BaseView {
        /**
         * Shows or hides loading progress
         *
         * @param show visibility flag
         */
        fun setLoading(show: Boolean)

        /**
         * Called when all the questions are added to the view
         */
        fun onQuestionsLoaded()

        /**
         * Add question view to the given position
         */
        fun setQuestionView(position: Int, view: TextView)

        /**
         * Shows rating bar (stars)
         */
        fun showStarQuestion(position: Int, question: String)

        /**
         * Shows CSAT question
         */
        fun showCsatQuestion(position: Int, question: String)

        /**
         * Enables or disables submit button
         */
        fun setSubmitEnabled(show: Boolean)

        /**
         * Show the survey page
         */
        fun showContent()

        /**
         * Survey flow completed.
         */
        fun onSurveyFinished()

        /**
         * Shows error
         */
        fun showError(errorType: SurveyErrorType)

        /**
         * Navigate to survey success page
         */
        fun navigateToSuccess(surveyId: String?)

        /**
         * Updates the CSAT state, showing a message when CSAT is unanswered.
         */
        fun setCsatState(showError: Boolean, answered: Boolean)

        /**
         * Shows a question answered with free text at the given position.
         */
        fun showFreeFormQuestion(position: Int, question: String)

        /**
         * The presenter only calls this when answers is non-empty.
         */
        fun showScaleQuestion(position: Int, question: String, answers: List<ValidAnswer>)

        /**
         * The presenter only calls this when answers is non-empty.
         */
        fun showEnumerationQuestion(position: Int, question: String, answers: List<ValidAnswer>)
    }

    /**
     * Declares nothing beyond BasePresenter.
     */
    interface Presenter : BasePresenter {
    }
}
