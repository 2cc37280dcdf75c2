/*
 * Stores the given in-app IVR call arguments through the repository and then reports success at
 * once, within the same call.
 */
package co.lorbemex.android.clean.domain.inappivrcall.usecase

import co.lorbemex.android.clean.data.inappivrcall.InAppIvrCallRepositoryImpl
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.entity.inappivrcall.InAppIvrCallArgs

/**
 * A use case to save the arguments of the in-app IVR call.
 */
class SaveInAppIvrCallArgs(private val repository: InAppIvrCallRepositoryImpl) :
    UseCase<SaveInAppIvrCallArgs.RequestValues, SaveInAppIvrCallArgs.ResponseValue>() {

    override fun executeUseCase(values: RequestValues) {
        // There is no failure path, so success is reported as soon as saveArgs returns.
        repository.saveArgs(values.args)
        useCaseCallback.onSuccess(ResponseValue())
    }

    class RequestValues(val args: InAppIvrCallArgs) : UseCase.RequestValues

    class ResponseValue : UseCase.ResponseValue
}
