package co.lorbemex.android.clean.domain.enduser.usecase

import co.lorbemex.android.clean.data.enduser.EndUserRepositoryImpl
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.entity.enduser.EndUser

/**
 * A use case to get the signed-in end user; an error when nobody has signed in yet.
 */
class GetEndUser(private val endUserRepository: EndUserRepositoryImpl) :
    UseCase<GetEndUser.RequestValues, GetEndUser.ResponseValue>() {

    override fun executeUseCase(values: RequestValues) {
        val endUser = endUserRepository.endUser
        if (endUser != null) {
            useCaseCallback.onSuccess(ResponseValue(endUser))
        } else {
            useCaseCallback.onError()
        }
    }

    class RequestValues : UseCase.RequestValues

    class ResponseValue(val endUser: EndUser) : UseCase.ResponseValue
}
