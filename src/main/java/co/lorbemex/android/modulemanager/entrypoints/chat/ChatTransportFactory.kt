/*
 * Declares how a chat module builds a transport for one channel, handing it the listener it
 * reports to, the token and message fetchers, and a logger.
 */
package co.lorbemex.android.modulemanager.entrypoints.chat

import android.content.Context

import co.lorbemex.android.modulemanager.common.chat.ChatAccessTokenFetcher
import co.lorbemex.android.modulemanager.common.chat.TaskVaMessageFetcher
import co.lorbemex.android.modulemanager.entrypoints.log.Logger

/**
 * Entry point of a chat module: names its transport and builds one for each chat.
 */
interface ChatTransportFactory {
    /**
     * Name of the transport kind; the chat service passes it to the access token fetcher it
     * creates for the transport.
     */
    val transportType: String

    val transportVersion: String?

    fun <T : ChatMessage> createChatTransport(
        context: Context,
        channelId: String,
        conversationId: String?,
        chatTransportListener: ChatTransportListener<T>,
        chatAccessTokenFetcher: ChatAccessTokenFetcher,
        taskVaMessageFetcher: TaskVaMessageFetcher,
        logger: Logger
    ): ChatTransport<T>
}
