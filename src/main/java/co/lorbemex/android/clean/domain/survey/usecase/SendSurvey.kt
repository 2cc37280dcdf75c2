/*
 * Sends survey answers through the SurveyRepository and reports the outcome on the useCaseCallback
 * inherited from UseCase. executeUseCase passes the request's communication type, survey id and
 * answer map straight to the repository. One LoadDataCallback, built with the use case, serves
 * every execution.
 */
package co.lorbemex.android.clean.domain.survey.usecase

import co.lorbemex.android.clean.data.survey.SurveyRepositoryImpl
import co.lorbemex.android.clean.domain.LoadDataCallback
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.survey.SurveyRepository
import java.util.HashMap

/**
 * A use case to send survey answers
 */
class SendSurvey(surveyRepository: SurveyRepositoryImpl)
	: UseCase<SendSurvey.RequestValues, SendSurvey.ResponseValue>() {

	private val surveyRepository: SurveyRepository = surveyRepository

	/**
	 * Created once per use case instance, so each call reports to whatever useCaseCallback is set
	 * when the repository answers.
	 */
	private val callback: LoadDataCallback<String> = object : LoadDataCallback<String> {
		override fun onDataLoaded(data: String) {
			useCaseCallback.onSuccess(ResponseValue(data))
		}

		override fun onDataNotAvailable() {
			useCaseCallback.onError()
		}
	}

	override fun executeUseCase(values: RequestValues) {
		// The answer map goes to the repository as the caller built it, with no checks here.
		surveyRepository.sendSurvey(values.communicationType, values.surveyId, values.answers, callback)
	}

	/**
	 * @param communicationType Communication type of the answered survey
	 * @param surveyId Survey id of the answered survey
	 */
	class RequestValues(
		val communicationType: String,
		val surveyId: Int,
		val answers: HashMap<*, *>
	) : UseCase.RequestValues

	class ResponseValue(data: String) : UseCase.ResponseValue
}
