package co.lorbemex.android.clean.domain.inappivrcall.usecase

import co.lorbemex.android.clean.data.inappivrcall.InAppIvrCallRepositoryImpl
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.entity.inappivrcall.InAppIvrCallArgs

/**
 * A use case to get the arguments of the in-app IVR call, `null` when there is none.
 */
class GetInAppIvrCallArgs(private val repository: InAppIvrCallRepositoryImpl) :
    UseCase<GetInAppIvrCallArgs.RequestValues, GetInAppIvrCallArgs.ResponseValue>() {

    override fun executeUseCase(values: RequestValues) {
        useCaseCallback.onSuccess(ResponseValue(repository.args))
    }

    class RequestValues : UseCase.RequestValues

    class ResponseValue(val args: InAppIvrCallArgs?) : UseCase.ResponseValue
}
