package co.lorbemex.android.app.survey.error

/**
 * Why the survey error screen is shown; it decides what "Resend" does.
 */
enum class SurveyErrorType {
    NONE,
    SCORE_NOT_SELECTED,
    REQUEST_FAILED
}
