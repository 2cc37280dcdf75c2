package co.lorbemex.android.clean.domain.survey.usecase

import co.lorbemex.android.clean.data.survey.SurveyRepositoryImpl
import co.lorbemex.android.clean.domain.LoadDataCallback
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.survey.SurveyRepository
import co.lorbemex.android.clean.entity.survey.Survey

/**
 * A use case to get a survey
 */
public class GetSurvey(surveyRepository: SurveyRepositoryImpl) :
    UseCase<GetSurvey.RequestValues, GetSurvey.ResponseValue>() {

    private val surveyRepository: SurveyRepository = surveyRepository

    /**
     * One callback object serves every execution. It reads useCaseCallback when the repository
     * answers, so overlapping runs all report through whichever callback is current then.
     */
    private val callback: LoadDataCallback<Survey> = object :
        LoadDataCallback<Survey> {
        override fun onDataLoaded(data: Survey) {
            useCaseCallback.onSuccess(ResponseValue(data))
        }

        override fun onDataNotAvailable() {
            useCaseCallback.onError()
        }
    }

    /**
     * Only the communication type and survey id reach the repository. The shared callback converts
     * the loaded Survey into a ResponseValue.
     */
    public override fun executeUseCase(values: RequestValues) {
        surveyRepository.getSurvey(
            values.communicationType,
            values.surveyId,
            callback
        )
    }

    /**
     * @param communicationType Communication type for which the survey is requested
     * @param surveyId Survey id which is going to be loaded
     */
    public class RequestValues(
        public val communicationType: String,
        public val surveyId: Int
    ) : UseCase.RequestValues

    /**
     * @param survey Loaded survey data
     */
    public class ResponseValue(public val survey: Survey) :
        UseCase.ResponseValue
}
