/*
 * Loads the audible messages for one queue level in whatever language the LanguageChooser
 * supplies, and can clear the repository cache first. executeUseCase clears the cache
 * synchronously when asked to. It then waits for the chooser to hand over a language and only then
 * asks the repository for that level's messages. The repository's loaded or not-available outcome
 * becomes onSuccess with a ResponseValue, or onError, on the useCaseCallback inherited from
 * UseCase.
 */
package co.lorbemex.android.clean.domain.audiblemessage.usecase

import co.lorbemex.android.clean.data.audiblemessages.AudibleMessageRepositoryImpl
import co.lorbemex.android.clean.domain.LoadDataCallback
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.audiblemessage.AudibleMessageRepository
import co.lorbemex.android.clean.domain.language.LanguageChooser
import co.lorbemex.android.clean.entity.audiblemessages.QueueLevelAudibleMessages

/**
 * A use case to get queue level audible messages for the chosen language. When
 * [RequestValues.clearCache] is *true*, the cached messages are cleared first.
 */
public class GetQueueLevelAudibleMessages(
    audibleMessageRepository: AudibleMessageRepositoryImpl,
    languageChooser: LanguageChooser
) : UseCase<GetQueueLevelAudibleMessages.RequestValues, GetQueueLevelAudibleMessages.ResponseValue>() {

    /**
     * Kept as the AudibleMessageRepository interface even though the constructor takes the
     * concrete implementation.
     */
    private val audibleMessageRepository: AudibleMessageRepository = audibleMessageRepository

    private val languageChooser: LanguageChooser = languageChooser

    override fun executeUseCase(values: RequestValues) {
        val requestValues = values

        if (requestValues.clearCache) {
            // Runs before the language lookup and the load start, so the clear comes ahead of the
            // request below.
            audibleMessageRepository.clearCache()
        }

        // The repository call sits inside the chooser's callback, so nothing loads until a
        // language is delivered. That may happen later than this method returns.
        languageChooser.chooseLanguage { language ->
            audibleMessageRepository.getQueueLevelAudibleMessages(
                language,
                requestValues.queueLevel,
                object : LoadDataCallback<QueueLevelAudibleMessages> {
                    override fun onDataLoaded(audibleMessages: QueueLevelAudibleMessages) {
                        useCaseCallback.onSuccess(ResponseValue(audibleMessages))
                    }

                    override fun onDataNotAvailable() {
                        // No reason from the repository is passed on, and callers only learn that
                        // loading failed.
                        useCaseCallback.onError()
                    }
                })
        }
    }

    /**
     * [queueLevel] Which queue level audible messages should be returned.
     */
    public class RequestValues(
        public val queueLevel: Int
    ) : UseCase.RequestValues {
        public val clearCache: Boolean = false
    }

    /**
     * [audibleMessages] Loaded queue level audible messages.
     */
    public class ResponseValue(
        public val audibleMessages: QueueLevelAudibleMessages
    ) : UseCase.ResponseValue
}
