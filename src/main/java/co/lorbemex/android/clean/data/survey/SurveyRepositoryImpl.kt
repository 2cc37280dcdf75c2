/*
 * Implements SurveyRepository by calling the API client. getSurvey wraps the caller's callback in
 * GetSurveyDataCallback. sendSurvey converts the answer map into a SurveyRequest and sends it with
 * SendSurveyResponseCallback. getInstance shares one weakly held instance while it stays
 * reachable.
 */
package co.lorbemex.android.clean.data.survey

import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.api.request.SurveyRequest
import co.lorbemex.android.clean.data.ApiClient
import co.lorbemex.android.clean.domain.LoadDataCallback
import co.lorbemex.android.clean.domain.survey.SurveyRepository
import co.lorbemex.android.clean.entity.survey.Survey
import java.lang.ref.WeakReference

/**
 * Surveys loaded from and answered to the server.
 */
class SurveyRepositoryImpl(apiManager: ApiManager) : SurveyRepository {

    /**
     * The ApiManager is used through its ApiClient type.
     */
    private val apiClient: ApiClient = apiManager

    override fun getSurvey(communicationType: String, surveyId: Int, callback: LoadDataCallback<Survey>) {
        apiClient.getSurvey(communicationType, surveyId, GetSurveyDataCallback(callback))
    }

    /**
     * [answers] maps question ids to the answers given.
     */
    override fun sendSurvey(communicationType: String, surveyId: Int, answers: HashMap<*, *>, callback: LoadDataCallback<String>) {
        // Each key is turned into text and parsed as an Int, so the keys 7 and "7" both become 7
        // and only one of them survives. A key that is not a number throws NumberFormatException.
        // Answers are stored as their toString(), so a null answer becomes "null".
        val request = SurveyRequest(answers.entries.associate { (id, answer) ->
            id.toString().toInt() to answer.toString()
        })
        apiClient.updateSurvey(communicationType, surveyId, request, SendSurveyResponseCallback(callback))
    }

    companion object {
        @JvmField
        var instanceRef: WeakReference<SurveyRepositoryImpl>? = null

        @JvmStatic
        @Synchronized
        fun getInstance(apiManager: ApiManager): SurveyRepositoryImpl {
            instanceRef?.get()?.let { return it }
            // While an instance is alive, the ApiManager passed to this call is ignored.
            return SurveyRepositoryImpl(apiManager).also { instanceRef = WeakReference(it) }
        }
    }
}
