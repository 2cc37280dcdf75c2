/*
 * Declares the two asynchronous survey operations, each keyed by communication type and survey id
 * and each reporting through a LoadDataCallback: loading a survey and sending its answers.
 */
package co.lorbemex.android.clean.domain.survey

import co.lorbemex.android.clean.domain.LoadDataCallback
import co.lorbemex.android.clean.entity.survey.Survey

/**
 * The surveys of communications and their answers.
 */
interface SurveyRepository {

    fun getSurvey(communicationType: String, surveyId: Int, callback: LoadDataCallback<Survey>)

    fun sendSurvey(communicationType: String, surveyId: Int, answers: HashMap<*, *>, callback: LoadDataCallback<String>)
}
