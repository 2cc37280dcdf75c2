package co.lorbemex.android.app.survey

/**
 * Implemented by the survey's host activity; the survey screens end the survey through it.
 */
interface SurveyListener {
    /**
     * The survey is done (answered or skipped).
     */
    fun finishSurvey()

    /**
     * The survey is left without finishing it.
     */
    fun closeSurvey()
}
