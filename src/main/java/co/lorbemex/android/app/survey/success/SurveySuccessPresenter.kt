/*
 * Holds the success view, through which the fragment dismisses itself.
 */
package co.lorbemex.android.app.survey.success

class SurveySuccessPresenter(val view: SurveySuccessContract.View) : SurveySuccessContract.Presenter
