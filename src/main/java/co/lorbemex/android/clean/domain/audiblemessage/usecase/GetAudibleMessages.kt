/*
 * Runs as a UseCase that first asks the LanguageChooser for a language. It then fetches the
 * audible messages in that language from the repository, passing the requested forceUpdate flag. A
 * loaded result is wrapped in a ResponseValue and passed to onSuccess, and no data becomes
 * onError.
 */
package co.lorbemex.android.clean.domain.audiblemessage.usecase

import co.lorbemex.android.clean.data.audiblemessages.AudibleMessageRepositoryImpl
import co.lorbemex.android.clean.domain.LoadDataCallback
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.audiblemessage.AudibleMessageRepository
import co.lorbemex.android.clean.domain.language.LanguageChooser
import co.lorbemex.android.clean.entity.audiblemessages.AudibleMessages

/**
 * A use case to get the audible messages for the chosen language. With
 * [RequestValues.forceUpdate] they are loaded from the server even when cached.
 */
class GetAudibleMessages(
    audibleMessageRepository: AudibleMessageRepositoryImpl,
    private val languageChooser: LanguageChooser
) : UseCase<GetAudibleMessages.RequestValues, GetAudibleMessages.ResponseValue>() {

    /**
     * Held through the AudibleMessageRepository interface, so only its declared methods are used.
     */
    private val audibleMessageRepository: AudibleMessageRepository = audibleMessageRepository

    override fun executeUseCase(values: RequestValues) {
        // Captured before the language is chosen, so the answer goes to the callback set for this
        // run even if the use case is given another callback in the meantime.
        val callback = useCaseCallback
        languageChooser.chooseLanguage { language ->
            audibleMessageRepository.getAudibleMessages(language, values.forceUpdate,
                object : LoadDataCallback<AudibleMessages> {
                    override fun onDataLoaded(data: AudibleMessages) {
                        // When the use case is started through UseCaseHandler.execute, this
                        // callback posts the result to the main thread.
                        callback.onSuccess(ResponseValue(data))
                    }

                    override fun onDataNotAvailable() {
                        callback.onError()
                    }
                })
        }
    }

    class RequestValues(val forceUpdate: Boolean) : UseCase.RequestValues

    class ResponseValue(val audibleMessages: AudibleMessages) : UseCase.ResponseValue
}
