/*
 * Stores the given end user through the repository and then reports success at once, within the
 * same call.
 */
package co.lorbemex.android.clean.domain.enduser.usecase

import co.lorbemex.android.clean.data.enduser.EndUserRepositoryImpl
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.entity.enduser.EndUser

/**
 * A use case to save the signed-in end user.
 */
class SaveEndUser(private val endUserRepository: EndUserRepositoryImpl) :
    UseCase<SaveEndUser.RequestValues, SaveEndUser.ResponseValue>() {

    override fun executeUseCase(values: RequestValues) {
        endUserRepository.saveEndUser(values.endUser)
        // There is no failure path, so success is reported as soon as saveEndUser returns.
        useCaseCallback.onSuccess(ResponseValue())
    }

    class RequestValues(val endUser: EndUser) : UseCase.RequestValues

    class ResponseValue : UseCase.ResponseValue
}
