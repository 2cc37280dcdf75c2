/*
 * Clears the stored in-app IVR call arguments through the repository and then reports success at
 * once.
 */
package co.lorbemex.android.clean.domain.inappivrcall.usecase

import co.lorbemex.android.clean.data.inappivrcall.InAppIvrCallRepositoryImpl
import co.lorbemex.android.clean.domain.UseCase

/**
 * A use case to drop the arguments of the in-app IVR call.
 */
class InvalidateInAppIvrCallArgs(private val repository: InAppIvrCallRepositoryImpl) :
    UseCase<InvalidateInAppIvrCallArgs.RequestValues, InvalidateInAppIvrCallArgs.ResponseValue>() {

    override fun executeUseCase(values: RequestValues) {
        // Success follows as soon as clearArgs returns, whether or not any arguments were stored.
        repository.clearArgs()
        useCaseCallback.onSuccess(ResponseValue())
    }

    class RequestValues : UseCase.RequestValues

    class ResponseValue : UseCase.ResponseValue
}
