/*
 * Stores the end user's chosen language code through the repository and then reports success at
 * once, within the same call.
 */
package co.lorbemex.android.clean.domain.enduser.usecase

import co.lorbemex.android.clean.data.enduser.EndUserRepositoryImpl
import co.lorbemex.android.clean.domain.UseCase

/**
 * A use case to save the language the end user chose.
 */
class SaveUserPreferredLanguage(private val endUserRepository: EndUserRepositoryImpl) :
    UseCase<SaveUserPreferredLanguage.RequestValues, SaveUserPreferredLanguage.ResponseValue>() {

    override fun executeUseCase(values: RequestValues) {
        endUserRepository.saveUserPreferredLanguage(values.languageCode)
        useCaseCallback.onSuccess(ResponseValue())
    }

    /**
     * The code is nullable and is handed to the repository unchanged.
     */
    class RequestValues(val languageCode: String?) : UseCase.RequestValues

    class ResponseValue : UseCase.ResponseValue
}
