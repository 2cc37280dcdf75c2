package co.lorbemex.android.clean.domain.language.usecase

import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.language.LanguageChooser

/**
 * A use case to get the language the SDK talks to the user in.
 */
class ChooseLanguage(private val languageChooser: LanguageChooser) :
    UseCase<ChooseLanguage.RequestValues, ChooseLanguage.ResponseValue>() {

    override fun executeUseCase(values: RequestValues) {
        val callback = useCaseCallback
        languageChooser.chooseLanguage { languageCode ->
            callback.onSuccess(ResponseValue(languageCode))
        }
    }

    class RequestValues : UseCase.RequestValues

    class ResponseValue(val languageCode: String) : UseCase.ResponseValue
}
