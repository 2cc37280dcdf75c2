/*
 * Supplies chat transports backed by the Twilio Conversations SDK. The singleton reports a fixed
 * transport type and the SDK version, and every createChatTransport call builds a new
 * TwilioChatTransport.
 */
package co.lorbemex.android.twilio_chat

import android.content.Context
import co.lorbemex.android.modulemanager.common.chat.ChatAccessTokenFetcher
import co.lorbemex.android.modulemanager.common.chat.TaskVaMessageFetcher
import co.lorbemex.android.modulemanager.entrypoints.chat.ChatMessage
import co.lorbemex.android.modulemanager.entrypoints.chat.ChatTransportFactory
import co.lorbemex.android.modulemanager.entrypoints.chat.ChatTransportListener
import co.lorbemex.android.modulemanager.entrypoints.log.Logger
import com.twilio.conversations.ConversationsClient

internal object TwilioChatTransportFactory : ChatTransportFactory {

    /**
     * A fixed identifier for this kind of transport.
     */
    override val transportType: String = "twilio_conversations"

    /**
     * Taken from the Conversations SDK when the object is first initialized, then kept for the
     * life of the process.
     */
    override val transportVersion: String = ConversationsClient.getSdkVersion()

    override fun <T : ChatMessage> createChatTransport(
        context: Context,
        channelId: String,
        transportExtra: String?,
        chatTransportListener: ChatTransportListener<T>,
        chatAccessTokenFetcher: ChatAccessTokenFetcher,
        taskVaMessageFetcher: TaskVaMessageFetcher,
        logger: Logger,
    ): TwilioChatTransport<T> {

        // The context, channel id, listener, both fetchers and the logger are handed straight to
        // the new transport. The caller's message type T carries over to the result.
        return TwilioChatTransport(
            context,
            channelId,
            chatTransportListener,
            chatAccessTokenFetcher,
            taskVaMessageFetcher,
            logger,
        )
    }
}
