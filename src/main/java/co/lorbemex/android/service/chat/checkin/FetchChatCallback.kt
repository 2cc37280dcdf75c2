package co.lorbemex.android.service.chat.checkin

import co.lorbemex.android.data.model.Chat
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Adapter so the Kotlin Continuation supports the `(Chat) -> Unit` function-type
 * callback expected by CheckInApi.fetchChat.
 */
internal class FetchChatCallback(
    private val continuation: CancellableContinuation<Chat?>,
) : (Chat?) -> Unit {
    /**
     * Resumes only while active, so a late callback after cancellation or a second call is
     * ignored.
     */
    override fun invoke(chat: Chat?) {
        if (continuation.isActive) {
            continuation.resume(chat)
        }
    }
}
