/*
 * A factory that reports type "default_chat" and version "N/A" and always produces the
 * logging-only DefaultChatTransport.
 */
package co.lorbemex.android.modulemanager.entrypoints.chat

import android.content.Context

import co.lorbemex.android.modulemanager.common.chat.ChatAccessTokenFetcher
import co.lorbemex.android.modulemanager.common.chat.TaskVaMessageFetcher
import co.lorbemex.android.modulemanager.entrypoints.log.Logger

internal object DefaultChatTransportFactory : ChatTransportFactory {

    override val transportType: String
        get() = "default_chat"

    override val transportVersion: String?
        get() = "N/A"

    /**
     * The type parameter is passed through to the transport, while the channel, conversation,
     * listener and fetchers are ignored; each call creates a new instance.
     */
    override fun <T : ChatMessage> createChatTransport(
        context: Context,
        channelId: String,
        conversationId: String?,
        chatTransportListener: ChatTransportListener<T>,
        chatAccessTokenFetcher: ChatAccessTokenFetcher,
        taskVaMessageFetcher: TaskVaMessageFetcher,
        logger: Logger
    ) = DefaultChatTransport<T>(logger)
}
