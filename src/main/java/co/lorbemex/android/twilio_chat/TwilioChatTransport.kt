/*
 * Carries ChatMessage values over one Twilio Conversations conversation, picked by channelSid, and
 * reports connection state, incoming messages, participant changes and typing to a
 * ChatTransportListener. Setup is a chain of callbacks: connect fetches a token, the token creates
 * a ConversationsClient, client synchronization looks up the conversation, and then it is joined
 * and its history fetched. Each step starts from the previous step's callback. The
 * shouldBeConnected flag is shared by all of them, so work that finishes after disconnect is
 * dropped, or its new client is shut down. Outbound messages wait in a queue until the
 * conversation is fully synchronized. Incoming JSON bodies of type "server_message" are resolved
 * through TaskVaMessageFetcher before delivery.
 */
package co.lorbemex.android.twilio_chat

import android.content.Context

import co.lorbemex.android.modulemanager.common.chat.ChatAccessTokenFetcher
import co.lorbemex.android.modulemanager.common.chat.ChatTransportUtil
import co.lorbemex.android.modulemanager.common.chat.TaskVaMessageFetcher
import co.lorbemex.android.modulemanager.entrypoints.chat.ChatMessage
import co.lorbemex.android.modulemanager.entrypoints.chat.ChatTransport
import co.lorbemex.android.modulemanager.entrypoints.chat.ChatTransportListener
import co.lorbemex.android.modulemanager.entrypoints.chat.ChatTransportState
import co.lorbemex.android.modulemanager.entrypoints.log.Logger

import com.twilio.conversations.Attributes
import com.twilio.conversations.CallbackListener
import com.twilio.conversations.Conversation
import com.twilio.conversations.ConversationListener
import com.twilio.conversations.ConversationsClient
import com.twilio.conversations.ConversationsClientListener
import com.twilio.conversations.Message
import com.twilio.conversations.Participant
import com.twilio.conversations.StatusListener
import com.twilio.conversations.User
import com.twilio.util.ErrorInfo

import java.util.Date
import java.util.concurrent.ConcurrentLinkedQueue

import org.json.JSONObject

/**
 * One instance acts as the ChatTransport for callers and also registers itself as listener on both
 * the client and the conversation, so every SDK callback for this channel arrives here and is
 * filtered by shouldBeConnected.
 */
class TwilioChatTransport<T : ChatMessage>(
        private val context: Context,
        private val channelSid: String,
        private val chatTransportListener: ChatTransportListener<T>,
        private val chatAccessTokenFetcher: ChatAccessTokenFetcher,
        private val taskVaMessageFetcher: TaskVaMessageFetcher,
        private val logger: Logger) : ChatTransport<T>, ConversationsClientListener, ConversationListener {
    /**
     * Only connect sets this to true and only disconnect sets it back to false; nearly every
     * callback checks it first, and the state getter reports DISCONNECTED whenever it is false.
     */
    private var shouldBeConnected: Boolean = false
    /**
     * cleanConversation empties the queue on disconnect, so messages still waiting then get
     * neither onMessageSent nor onMessageSendFailed.
     */
    private val queuedMessagesToSend = ConcurrentLinkedQueue<T>() // Outbound messages will be queued before a conversation is established
    /**
     * Assigned in onConversationClientCreated and nulled in cleanConversationsClient; whether it
     * is null decides if a fetched token creates a new client or updates this one.
     */
    private var conversationsClient: ConversationsClient? = null
    /**
     * Assigned only in setConversation and cleared on disconnect; send queues messages while it is
     * null.
     */
    private var conversation: Conversation? = null

    // Used to determine if we're in a state of at the start of a connection
    // where authentication is in progress before calling connect on the conversations client
    private var isFetchingAuthToken = false // If the call to fetch a token is initiated
    /**
     * Nothing sets it back to false, so after disconnect and a second connect on the same instance
     * no history is fetched again.
     */
    private var isHistoryFetched = false // If the last messages were fetched, which happens once only

    /**
     * The log level is a static SDK setting, so constructing any transport applies it to every
     * ConversationsClient in the process.
     */
    init {
        ConversationsClient.setLogLevel(ConversationsClient.LogLevel.ERROR)
    }

    /**
     * The flag must be set before fetchTokenAndConnect, which returns at once while it is false;
     * calling connect again while a client exists only refreshes that client's token.
     */
    override fun connect() {
        shouldBeConnected = true
        fetchTokenAndConnect()
    }

    /**
     * The conversation is left and cleared before the client is shut down, and both listeners are
     * removed, so neither object calls back into this transport afterwards.
     */
    override fun disconnect() {
        if (!shouldBeConnected) {
            logger.d("Can't disconnect an already disconnected Twilio ConversationClient")
            return
        }
        logger.d("Disconnecting Twilio Conversations Client")
        cleanConversation()
        cleanConversationsClient()
        // This must be cleared before notifying, because with a null client only
        // !shouldBeConnected makes state report DISCONNECTED.
        shouldBeConnected = false
        notifyChatTransportStateChanged()
    }

    /**
     * Computed on every read, never stored. Example: with no client yet and shouldBeConnected
     * true, connectionState is null, no DISCONNECTED condition matches, and CONNECTING is
     * returned. With the client CONNECTED but the conversation still syncing, the first check
     * fails and CONNECTING is also returned. A DISCONNECTED client while a token fetch is running
     * reads as CONNECTING, not DISCONNECTED.
     */
    override val state: ChatTransportState
        get() {
            val connectionState = conversationsClient?.connectionState
            if (connectionState == ConversationsClient.ConnectionState.CONNECTED
                    && conversation?.synchronizationStatus == Conversation.SynchronizationStatus.ALL
                    && conversation?.status == Conversation.ConversationStatus.JOINED) {
                return ChatTransportState.CONNECTED
            } else if (connectionState == ConversationsClient.ConnectionState.ERROR
                    || ((connectionState == ConversationsClient.ConnectionState.DISCONNECTED)
                            && !isFetchingAuthToken)
                    || connectionState == ConversationsClient.ConnectionState.DENIED
                    || connectionState == ConversationsClient.ConnectionState.FATAL_ERROR
                    || !shouldBeConnected) {
                return ChatTransportState.DISCONNECTED
            }
            return ChatTransportState.CONNECTING
        }

    /**
     * Shared by connect and both token-expiry callbacks. Setting isFetchingAuthToken before
     * notifying makes a DISCONNECTED client read as CONNECTING while the fetch runs.
     */
    private fun fetchTokenAndConnect() {
        if (!shouldBeConnected) return

        isFetchingAuthToken = true
        notifyChatTransportStateChanged()
        chatAccessTokenFetcher.fetch("twilio_conversations",
                {
                    isFetchingAuthToken = false
                    // A token that arrives after disconnect is discarded, so no client is created
                    // for a transport that is no longer wanted.
                    if (!shouldBeConnected) {
                        logger.i("Twilio chat token fetched, but transport should not be connected anymore")

                    } else if (conversationsClient != null) {
                        // The client already exists on token refresh, so only its token is
                        // replaced and the conversation is kept.
                        updateAccessToken(it)
                    } else {
                        createConversationClient(it)
                    }
                },
                {
                    isFetchingAuthToken = false
                    logger.w("Failed to fetch Twilio chat access token")
                    // disconnect clears the flag and notifies DISCONNECTED, which ends this
                    // connection attempt.
                    disconnect()
                })
    }

    /**
     * While disconnected the message is dropped without any listener callback.
     */
    override fun send(chatMessage: T) {
        if (!shouldBeConnected) return

        if (conversation == null) {
            // Received outbound message before the conversation is initialized
            logger.w("Queued outbound message as the conversation is not initialized yet")
            queuedMessagesToSend.offer(chatMessage)
            return
        }

        // Both the client connection and full conversation sync are required; otherwise the
        // message is queued and sent again from onConversationSynchronizationChange.
        if (conversationsClient?.connectionState == ConversationsClient.ConnectionState.CONNECTED
                && conversation?.synchronizationStatus == Conversation.SynchronizationStatus.ALL) {
            // The body is the message's JSON text, which notifyMessageReceived on the receiving
            // side parses back by its "type" field.
            conversation?.prepareMessage()
                ?.setBody(chatMessage.toJson().toString())
                ?.build()
                ?.send(object : CallbackListener<Message> {
                    override fun onSuccess(message: Message) {
                        logger.v("Message sent successfully: sid: %s, timestamp: %s", message.sid, message.dateCreated)
                        // Send results that arrive after disconnect are logged but not reported to
                        // the listener.
                        if (!shouldBeConnected) return
                        chatTransportListener.onMessageSent(chatMessage)
                    }

                    override fun onError(errorInfo: ErrorInfo) {
                        logger.w("Failed to send a message with error %d %s", errorInfo.code, errorInfo.message)
                        if (!shouldBeConnected) return
                        chatTransportListener.onMessageSendFailed(chatMessage)
                    }
                })
        } else {
            // Outbound message before both conversations client and conversation is fully ready
            queuedMessagesToSend.offer(chatMessage)
            logger.d("Queued outbound message as the Conversation is not synchronized yet")
        }
    }

    /**
     * Nothing is sent as a message. The preview JSON is written to the local participant's
     * attributes, and only when the conversation is fully synchronized, the client has an identity
     * and that participant is found; otherwise nothing happens. A null toJson result becomes an
     * empty JSON object.
     */
    override fun sendMessagePreview(chatMessage: ChatMessage) {
        conversation?.takeIf { it.synchronizationStatus == Conversation.SynchronizationStatus.ALL }
                ?.let { conversation ->
                    conversationsClient?.myIdentity?.let { myIdentity ->
                        conversation.getParticipantByIdentity(myIdentity)?.let {
                            it.setAttributes(
                                    Attributes(chatMessage.toJson() ?: JSONObject()),
                                    logStatus(logger, "Participant attributes were updated", "Failed to update participant attributes"))
                        }
                    }
                }
    }

    /**
     * Called for every conversation the client syncs, so the sid check below limits the flush to
     * the target channel.
     */
    override fun onConversationSynchronizationChange(conversation: Conversation) {
        if (!shouldBeConnected) return

        logger.d("Received onConversationSynchronizationChange callback "
                + conversation.friendlyName
                + " : "
                + conversation.sid
                + " : "
                + conversation.synchronizationStatus)

        // Only the target conversation reaching full synchronization flushes the queue, in one pass
        // over the messages queued now: send() may queue a message again (no conversation yet, or
        // the client not CONNECTED), and it then waits for a later flush.
        if (conversation.sid == channelSid &&
                conversation.synchronizationStatus == Conversation.SynchronizationStatus.ALL) {
            // The size is read once. For example, with 3 messages queued and one of them queued
            // again by send, exactly 3 polls run and the requeued message stays for the next
            // flush.
            repeat(queuedMessagesToSend.size) {
                val message = queuedMessagesToSend.poll()
                message?.let {
                    logger.d("Conversation is fully synchronized. Sending queued message: %s", it)
                    send(it)
                }
            }
            // A join that completed before full synchronization notified CONNECTING and fetched no
            // history, so both happen now.
            if (!isHistoryFetched && conversation.status == Conversation.ConversationStatus.JOINED) {
                notifyChatTransportStateChanged()
                fetchLastMessages(conversation)
            }
        }
    }

    /**
     * Goes through the same fetch path; because the client already exists, a successful fetch ends
     * in updateAccessToken.
     */
    override fun onTokenAboutToExpire() {
        logger.w("Twilio conversations access token is about to expire")
        fetchTokenAndConnect()
    }

    /**
     * Same path as onTokenAboutToExpire, and a failed fetch disconnects the whole transport.
     */
    override fun onTokenExpired() {
        logger.w("Twilio conversations access token expired")
        fetchTokenAndConnect()
    }

    /**
     * The conversation lookup waits for COMPLETED because joinConversation searches the client's
     * myConversations list.
     */
    override fun onClientSynchronization(synchronizationStatus: ConversationsClient.SynchronizationStatus) {
        if (!shouldBeConnected) return
        logger.d("Received onClientSynchronization callback with status " + synchronizationStatus)
        if (synchronizationStatus == ConversationsClient.SynchronizationStatus.COMPLETED) {
            joinConversation(channelSid)
        }
    }

    /**
     * The listener receives the derived transport state, not the raw connection state, so some
     * client changes are reported as an unchanged state.
     */
    override fun onConnectionStateChange(connectionState: ConversationsClient.ConnectionState) {
        logger.d("onConnectionStateChange %s", connectionState.name)
        notifyChatTransportStateChanged()
    }

    /**
     * Client errors are only logged; the transport state changes only through the connection state
     * callback.
     */
    override fun onError(errorInfo: ErrorInfo) {
        logger.w("onError [%d] %s", errorInfo.code, errorInfo.message)
    }

    override fun onUserUpdated(user: User, updateReason: User.UpdateReason) {
        logger.v("onUserUpdated %s by %s", user.identity, updateReason)
    }

    override fun onUserSubscribed(user: User) {
        logger.v("onUserSubscribed %s", user.identity)
    }

    override fun onUserUnsubscribed(user: User) {
        logger.v("onUserUnsubscribed %s", user.identity)
    }

    override fun onNewMessageNotification(channelSid: String, messageSid: String, messageIndex: Long) {
        logger.v("onNewMessageNotification channelSid: [%s] messageSid: [%s]", channelSid, messageSid)
    }

    override fun onAddedToConversationNotification(conversationSid: String) {
        logger.v("onAddedToConversationNotification channelSid: [%s]", conversationSid)
    }

    override fun onRemovedFromConversationNotification(conversationSid: String) {
        logger.v("onRemovedFromConversationNotification channelSid: [%s]", conversationSid)
    }

    override fun onNotificationSubscribed() {
        logger.v("onNotificationSubscribed")
    }

    override fun onNotificationFailed(errorInfo: ErrorInfo) {
        logger.v("onNotificationFailed [%d] %s", errorInfo.code, errorInfo.message)
    }

    override fun onConversationUpdated(conversation: Conversation, reason: Conversation.UpdateReason) {
        logger.v("onConversationUpdated %s by %s", conversation.sid, reason)
    }

    override fun onConversationAdded(conversation: Conversation) {
        logger.v("onConversationAdded %s", conversation.sid)
    }

    override fun onConversationDeleted(conversation: Conversation) {
        logger.v("onConversationDeleted %s", conversation.sid)
    }

    override fun onSynchronizationChanged(conversation: Conversation) {
        logger.v("onSynchronizationChanged")
    }

    /**
     * Live messages and fetched history both go through notifyMessageReceived, so they are parsed
     * the same way.
     */
    override fun onMessageAdded(message: Message) {
        if (!shouldBeConnected) return
        logger.d("onMessageAdded with sid: %s, timestamp: %s", message.sid, message.dateCreated)

        notifyMessageReceived(message)
    }

    override fun onMessageUpdated(message: Message, updateReason: Message.UpdateReason) {
        if (!shouldBeConnected) return
        logger.d("onMessageUpdated with sid: %s by %s", message.sid, updateReason)
    }

    override fun onMessageDeleted(message: Message) {
        if (!shouldBeConnected) return
        logger.d("onMessageDeleted %s", message.sid)
    }

    /**
     * Participants without an identity are not reported.
     */
    override fun onParticipantAdded(participant: Participant) {
        if (!shouldBeConnected) return
        logger.d("onParticipantAdded %s", participant.identity)
        val identity = participant.identity
        if (identity != null) {
            chatTransportListener.onMemberJoined(identity)
        }
    }

    override fun onParticipantUpdated(participant: Participant, reason: Participant.UpdateReason) {
        if (!shouldBeConnected) return
        logger.d("onParticipantUpdated %s by %s", participant.identity, reason)
    }

    override fun onParticipantDeleted(participant: Participant) {
        if (!shouldBeConnected) return
        logger.d("onParticipantDeleted %s", participant.identity)
        val identity = participant.identity
        if (identity != null) {
            chatTransportListener.onMemberLeft(identity)
        }
    }

    override fun onTypingStarted(conversation: Conversation, participant: Participant) {
        if (!shouldBeConnected) return
        val identity = participant.identity
        if (identity != null) {
            chatTransportListener.onTypingStarted(identity)
        }
    }

    override fun onTypingEnded(conversation: Conversation, participant: Participant) {
        if (!shouldBeConnected) return
        val identity = participant.identity
        if (identity != null) {
            chatTransportListener.onTypingEnded(identity)
        }
    }

    /**
     * Local typing is signalled to the conversation, and nothing happens while no conversation is
     * set.
     */
    override fun onTypingStarted() {
        if (!shouldBeConnected) return
        conversation?.typing()
    }

    /**
     * The client is built with default properties; the result arrives asynchronously in
     * onConversationClientCreated or onError.
     */
    private fun createConversationClient(accessToken: String) {
        val props = ConversationsClient.Properties.newBuilder().createProperties()
        ConversationsClient.create(context, accessToken, props, object : CallbackListener<ConversationsClient> {
            override fun onSuccess(client: ConversationsClient) {
                onConversationClientCreated(client)
            }

            override fun onError(errorInfo: ErrorInfo) {
                logger.w("Failed to create Twilio ConversationsClient with error %d %s", errorInfo.code, errorInfo.message)
                // A failed client creation tears the whole transport down, as a failed token fetch
                // does.
                disconnect()
            }
        })
    }

    /**
     * A client created after disconnect is shut down at once. A client that already exists has its
     * listener removed before shutdown, so it cannot call back into this transport. The new client
     * is stored before its listener is added.
     */
    private fun onConversationClientCreated(conversationsClient: ConversationsClient) {
        if (!shouldBeConnected) {
            logger.i("Created Twilio ConversationsClient while isNotFinished == false")
            conversationsClient.shutdown()
            return
        }

        logger.i("Created Twilio ConversationsClient")

        if (this.conversationsClient != null) {
            logger.d("Twilio ConversationsClient already exists so shutdown existing client")
            this.conversationsClient?.removeListener(this)
            this.conversationsClient?.shutdown()
        }
        this.conversationsClient = conversationsClient
        conversationsClient.addListener(this)
    }

    /**
     * leave runs asynchronously and its result is only logged, while the listeners are removed
     * right away, so no later conversation event reaches this transport.
     */
    private fun cleanConversation() {
        queuedMessagesToSend.clear()
        conversation?.let {
            it.leave(logStatus(logger, "Successfully left Twilio conversation", "Failed to leave Twilio conversation: "))
            it.removeAllListeners()
        }
        conversation = null
    }

    /**
     * The listener is removed before shutdown so that shutdown cannot trigger callbacks into this
     * transport.
     */
    private fun cleanConversationsClient() {
        conversationsClient?.removeListener(this)
        conversationsClient?.shutdown()
        conversationsClient = null
    }

    /**
     * Used only when a client exists; the result is only logged, and a failure does not change the
     * transport state.
     */
    private fun updateAccessToken(accessToken: String) {
        if (!shouldBeConnected) return

        conversationsClient?.updateToken(accessToken, logStatus(logger, "Updated Twilio conversations access token", "Failed to update Twilio conversations access token: "))
    }

    /**
     * Linear search of the client's conversations by sid; the local variable shadows the
     * conversation field until setConversation stores the match.
     */
    private fun joinConversation(channelSid: String) {
        var conversation: Conversation? = null

        conversationsClient?.let {
            val conversationList = it.myConversations
            if (conversationList != null) {
                for (iteratedConversation in conversationList) {
                    if (iteratedConversation.sid == channelSid) {
                        conversation = iteratedConversation
                        break
                    }
                }
            }
        }

        // If channelSid is not among this user's conversations, nothing is joined and state
        // stays CONNECTING.
        conversation?.let {
            // The return skips the warning, which is logged only when no conversation matched.
            setConversation(it)
            return
        }

        logger.w("Can't join Twilio conversation. Conversation not found: %s", channelSid)
    }

    /**
     * Called when the conversation is not yet JOINED or its status could not be read; a failed
     * join disconnects the whole transport.
     */
    private fun joinConversation(conversation: Conversation) {
        conversation.join(object : StatusListener {
            override fun onSuccess() {
                // After a successful join, history is fetched only if the conversation is already
                // fully synchronized (see fetchLastMessages); otherwise it is fetched when
                // onConversationSynchronizationChange reports ALL.
                notifyChatTransportStateChanged()
                fetchLastMessages(conversation)
            }

            override fun onError(errorInfo: ErrorInfo) {
                logger.e("Failed to join conversation " + conversation.sid + ": " + errorInfo)
                disconnect()
            }
        })
    }

    /**
     * Called after setConversation, after a successful join, and after sync reaches ALL, whichever
     * happens first with the conversation joined and synchronized. The flag is set before the
     * async request, so a second caller cannot start a duplicate fetch.
     */
    private fun fetchLastMessages(conversation: Conversation) {
        if (!shouldBeConnected || isHistoryFetched || conversation.synchronizationStatus != Conversation.SynchronizationStatus.ALL) return
        isHistoryFetched = true

        // This fetches at most the 100 most recent messages, once only. Each one goes through the
        // same path as live messages.
        conversation.getLastMessages(100) { result ->
            logger.d("Last messages: %d", result.size)
            for (message in result) {
                notifyMessageReceived(message)
            }
        }
    }

    /**
     * The field is assigned before the listener is added, so sync callbacks that arrive during
     * setup already see the conversation, and send stops queueing on the null check.
     */
    private fun setConversation(conversation: Conversation) {
        if (!shouldBeConnected) return

        this.conversation = conversation
        try {
            conversation.addListener(this)

            if (conversation.status == Conversation.ConversationStatus.JOINED) {
                notifyChatTransportStateChanged()
                fetchLastMessages(conversation)
            } else {
                joinConversation(conversation)
            }
        } catch (e: IllegalStateException) {
            // If addListener or the status check throws IllegalStateException, a join is attempted
            // instead, with the conversation field already set.
            joinConversation(conversation)
        }
    }

    /**
     * The state is recomputed on each call, so the listener may receive the same state several
     * times in a row.
     */
    private fun notifyChatTransportStateChanged() {
        chatTransportListener.onTransportStateChanged(state)
    }

    /**
     * Example: a body with type "text" is delivered unchanged. A body with type "server_message"
     * and message_id 42 delivers the text fetched for id 42. A body without "type" makes getString
     * throw, so it is only logged.
     */
    private fun notifyMessageReceived(message: Message) {
        if (!shouldBeConnected) return
        try {
            val messageJson = JSONObject(message.body)
            val messageType = messageJson.getString("type")
            if (messageType == "server_message") {
                handleTaskVaMessage(message, messageJson.getInt("message_id"))
            } else {
                notifyListener(message, message.body)
            }
        } catch (e: Exception) {
            // The body is not JSON or lacks the expected fields; the message is only logged.
            logger.w("Error processing message: " + e.stackTrace)
        }

    }

    /**
     * On success the fetched body replaces the original one, but the Twilio message's sid, author,
     * date and index are kept; a fetch error is only logged.
     */
    private fun handleTaskVaMessage(message: Message, taskId: Int) {
        ChatTransportUtil.handleTaskVaMessage(
                taskVaMessageFetcher,
                taskId,
                {
                    notifyListener(message, it)
                },
                {
                    logger.e("Error fetching task va message: $it")
                })
    }

    /**
     * When the message has no creation date, the current time is used instead.
     */
    private fun notifyListener(message: Message, body: String) {
        chatTransportListener.onMessageReceived(message.sid, body, message.author, message.dateCreatedAsDate ?: Date(), message.messageIndex)
    }

    /**
     * Typing end is not signalled to the conversation; only typing start calls
     * conversation.typing().
     */
    override fun onTypingStopped() {
        // No-Op
    }

    /**
     * errorPrefix is joined directly to the error text, so each caller includes its own separator.
     */
    private fun logStatus(logger: Logger, successMessage: String, errorPrefix: String): StatusListener {
        // Helper function to add Success and Failure callbacks that just print logs.
        return object : StatusListener {
            override fun onSuccess() {
                logger.d(successMessage)
            }

            override fun onError(errorInfo: ErrorInfo) {
                logger.w(errorPrefix + errorInfo.message)
            }
        }
    }
}
