/*
 * Runs one chat session inside a service from creation to end. onCreate wires the managers and the
 * parser in order, and onStartCommand starts a chat from the intent extras. After that,
 * ChatManager's status callbacks connect a single transport once the chat has a channel id, and
 * any messages queued before then are sent. Transport events arrive as ChatTransportListener
 * calls; they are parsed, stored, and forwarded to whichever chat screen is bound, and the
 * listener setter replays the current state to a newly bound screen. Every ending reaches
 * reportSessionEnded through onChatEnded or onDestroy, and endedBy and isSessionEndRequested
 * decide the reported reason.
 */
package co.lorbemex.android.service

import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentManager
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.service.common.MediaUploader
import co.lorbemex.android.smartaction.SmartActionListener
import co.lorbemex.android.smartaction.helper.SmartActionResultsDelegate
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.smartaction.ui.cobrowse.CoBrowseUI
import androidx.lifecycle.lifecycleScope
import co.lorbemex.android.R
import co.lorbemex.android.UjetEventType
import co.lorbemex.android.app.common.MenuData
import co.lorbemex.android.app.common.SessionEventData
import co.lorbemex.android.common.util.SessionManagerUtil
import co.lorbemex.android.app.chat.ChatListener
import co.lorbemex.android.app.chat.ChatServiceInteractor
import co.lorbemex.android.app.chat.UjetChatActivity
import co.lorbemex.android.clean.domain.enduser.usecase.GetEndUser
import co.lorbemex.android.common.log.LoggerImpl
import co.lorbemex.android.common.util.ApplicationUtil
import co.lorbemex.android.commons.domain.agent.Agent
import co.lorbemex.android.commons.domain.chat.message.ChatMessageContent
import co.lorbemex.android.commons.domain.chat.message.ChatMessagePreview
import co.lorbemex.android.commons.domain.chat.message.ChatMessageStatus
import co.lorbemex.android.commons.domain.chat.message.EndUserChatMessage
import co.lorbemex.android.commons.domain.chat.message.EndUserDocumentChatMessage
import co.lorbemex.android.commons.domain.chat.message.EndUserPhotoChatMessage
import co.lorbemex.android.commons.domain.chat.message.VideoChatMessage
import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage
import co.lorbemex.android.commons.domain.chat.message.base.SendableChatMessage
import co.lorbemex.android.commons.libs.uson.Uson
import co.lorbemex.android.data.chat.ChatMessageParser
import co.lorbemex.android.data.constant.ChatStatus
import co.lorbemex.android.data.model.Chat
import co.lorbemex.android.data.model.VirtualAgentSettings
import co.lorbemex.android.data.repository.ChatLocalIdGenerator
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.modulemanager.entrypoints.chat.ChatTransport
import co.lorbemex.android.modulemanager.entrypoints.chat.ChatTransportListener
import co.lorbemex.android.modulemanager.entrypoints.chat.ChatTransportState
import co.lorbemex.android.service.chat.ChatAccessTokenFetcherImpl
import co.lorbemex.android.service.chat.ChatFactory
import co.lorbemex.android.service.chat.ChatHistoryManager
import co.lorbemex.android.service.chat.ChatManager
import co.lorbemex.android.service.chat.ChatMessageManager
import co.lorbemex.android.service.chat.ChatNotificationManager
import co.lorbemex.android.service.chat.TaskVaMessageFetcherImpl
import co.lorbemex.android.service.chat.checkin.CheckInApiAdapter
import co.lorbemex.android.service.chat.checkin.CheckInManager
import co.lorbemex.android.service.chat.checkin.CheckInSignal
import co.lorbemex.android.service.chat.push.ChatPushEvent
import co.lorbemex.android.service.chat.push.ChatPushEventProvider
import co.lorbemex.android.service.chat.push.ChatPushEventProviderImpl
import co.lorbemex.android.service.common.AgentManager
import kotlinx.coroutines.launch
import java.util.Date

/**
 * Foreground service that owns a chat session: creates the chat (ChatManager), connects its
 * transport, turns transport messages into chat messages (ChatMessageParser) kept in the
 * ChatMessageManager, runs check-in and push handling, and reports everything to the chat screen
 * through [chatListener]. The screen acts on the chat through [ChatServiceInteractor].
 */
internal class UjetChatService : UjetCommunicationService(), ChatManager.ChatStatusListener,
    ChatTransportListener<SendableChatMessage>, ChatServiceInteractor, SmartActionListener {

    /**
     * These five managers are set in onCreate and are null before it; every use goes through a
     * safe call or an early return, so calls made earlier do nothing.
     */
    internal var chatManager: ChatManager? = null

    internal var messageManager: ChatMessageManager? = null

    internal var messageParser: ChatMessageParser? = null

    internal var historyManager: ChatHistoryManager? = null

    internal var notificationManager: ChatNotificationManager? = null

    /**
     * Maps conversation identities to agents. onMemberJoined and onChatUpdated fill it, and it is
     * read whenever an agent is reported to the screen or put in a session event.
     */
    private val agentManager = AgentManager()

    /**
     * One generator gives local ids to text messages, media messages, the parser and the history
     * manager.
     */
    private val localIdGenerator = ChatLocalIdGenerator()

    /**
     * Created on the first read of value, so onChatUpdated can check isInitialized without
     * creating it. A check-in screen it asks for reaches the chat screen only while a listener is
     * bound.
     */
    internal val checkInManager: Lazy<CheckInManager> = lazy {
        CheckInManager(CheckInApiAdapter(apiManager), lifecycleScope) { screen ->
            chatListener?.showCheckIn(screen)
        }
    }

    internal val pushEventProvider: Lazy<ChatPushEventProvider> = lazy { ChatPushEventProviderImpl() }

    /**
     * Set only by connectTransport and cleared only by disconnectTransport; while it is null, new
     * messages queue in pendingMessages.
     */
    private var chatTransport: ChatTransport<SendableChatMessage>? = null

    /**
     * Kept for its identity, which tells the end user's own joins and messages apart from other
     * members'.
     */
    private var accessTokenFetcher: ChatAccessTokenFetcherImpl? = null

    /**
     * The conversation identity of the agent who joined last.
     */
    private var agentIdentity: String? = null

    /**
     * The chat screen; set while it is shown. A new listener is brought up to date at once.
     */
    internal var chatListener: ChatListener? = null
        set(value) {
            field = value
            // Nothing is replayed until a chat exists, and setting null only clears the field.
            val chat = chatManager?.communication
            if (value != null && chat != null) {
                value.onChatLoaded(chat)
                // What happened before the screen bound: the chat's state and the transport's.
                if (chat.chatStatus == ChatStatus.Queued) value.onChatWaiting(chat)
                else value.onChatUpdated(chat, agentManager.findAgent(chat))
                // Connected is replayed here because onTransportStateChanged reaches only a
                // listener that is bound at that moment.
                if (chatTransport?.state == ChatTransportState.CONNECTED) value.onChatConnected(chat, agentManager.findAgent(chat))
                // A member still typing keeps voice input off on the new screen as well.
                if (typingIdentity != null) value.disableVoice()
            }
        }

    /**
     * Messages the end user sent before the chat's transport was made; sent once it is.
     */
    private val pendingMessages = mutableListOf<SendableChatMessage>()

    /**
     * Who ended the chat ("end_user", "agent", "timeout"), as the session's end reason.
     */
    private var endedBy: String? = null

    /**
     * The member typing now, if any.
     */
    private var typingIdentity: String? = null

    /**
     * Id of the chat a transfer moved the conversation to.
     */
    var lastChatId: Int = 0

    /**
     * Set when the chat is created; onDestroy reports an end only for a started chat.
     */
    var chatStarted = false

    /**
     * Set when the transport confirms a message of the end user as sent.
     */
    var endUserMessaged = false

    /**
     * Set when a message arrives whose author is not the end user.
     */
    var agentMessaged = false

    /**
     * Text count per line of the input bar, kept here so it survives the screen.
     */
    var eventCounter: Int = 0

    /**
     * Whether the input bar's action icon is aligned with the text, kept here so it survives the
     * screen.
     */
    var pendingChatFlag: Boolean = false

    /**
     * Stored by saveDraft and cleared when a text message is sent or queued.
     */
    private var draft: String? = null

    /**
     * Stored even before a chat exists; onVirtualAgentSettings shows it on the screen only once a
     * chat exists.
     */
    private var virtualAgentSettings: VirtualAgentSettings? = null

    override fun onCreate() {
        super.onCreate()
        // The flag lives in the companion and so outlives any one service; each new service starts
        // with no end requested.
        isSessionEndRequested = false

        // The foreground notification is shown before any chat work starts.
        notificationManager = ChatNotificationManager(this).also { it.showForegroundNotification() }

        val messageManager = ChatMessageManager()
        this.messageManager = messageManager
        val chatManager = ChatManager(apiManager, ChatFactory(this, apiManager, ujetContext))
        // The status listener is attached before any chat call, so creation and status results
        // reach this service.
        chatManager.chatStatusListener = this
        this.chatManager = chatManager

        // The parser needs the message manager and the chat manager, so those are built first. The
        // parser calls onCheckInSignal when a message carries a check-in signal.
        val parser = ChatMessageParser(
            this, Uson.getInstance(), messageManager, uploadRepository, ujetContext,
            agentManager, chatManager, localIdGenerator, ::onCheckInSignal
        )
        messageParser = parser
        // History shares the parser and the id generator, so earlier messages are parsed and
        // numbered the same way as live ones.
        historyManager = ChatHistoryManager(this, apiManager, messageManager, localIdGenerator, parser)

        // The end user's name is used by greetings; the parser works without it until it arrives.
        Injection.provideUseCaseHandler().execute(
            GetEndUser(Injection.provideEndUserRepository(this)),
            GetEndUser.RequestValues(),
            InitChatMessageParserCallback(this)
        )

        if (Configuration.getInstance().allowsPushNotifications) {
            // Collected for the service's lifetime; lifecycleScope cancels the collection when the
            // service is destroyed.
            lifecycleScope.launch { collectPushEvents() }
        }
        // Smart-action pushes report to this service, and media the end user sends goes through
        // mediaUploadListener.
        SmartActionManager.initializePushEvents(this, lifecycleScope, this, mediaUploadListener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Null only if onCreate did not run, in which case nothing is started.
        val chatManager = chatManager ?: return START_NOT_STICKY
        val menuId = intent?.getIntExtra("menu_id", 0) ?: 0
        val dap = intent?.getBooleanExtra("is_dap_with_preferred_channel_enabled", false) ?: false
        // The preferred-channel flag wins over a menu id; for example, menu_id 5 with the flag set
        // calls start rather than createChat(5).
        when {
            dap -> chatManager.start(this)
            menuId > 0 -> chatManager.createChat(menuId)
            // A restart without extras only brings the running chat forward.
            else -> UjetChatActivity.startChat(this)
        }
        // Not sticky, so the system does not restart the service by itself after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // A chat still running when the service goes (the screen stops it on ending) has ended.
        chatManager?.communication?.takeIf { chatStarted && messageManager?.isChatClosed != true }?.let { reportSessionEnded(it) }
        // Next, the transport, the saved chat and the smart-action links are dropped, and the
        // status and screen listeners are detached.
        disconnectTransport()
        localRepository.chat = null
        SmartActionResultsDelegate.communication = null
        SmartActionResultsDelegate.mediaUploader.mediaUploadListener = null
        chatManager?.chatStatusListener = null
        // This assignment goes through the setter, which only stores null.
        chatListener = null
        super.onDestroy()
    }

    override fun onEndCommunication() {
        // The reason end_user is recorded by endChat unless the chat has already ended.
        endChat("end_user")
    }

    override fun onCloseSdk() {
        finish()
    }

    /**
     * Chat notifications are not needed while the app is in the foreground, where the chat screen
     * can be seen.
     */
    fun shouldSuppressNotifications(): Boolean = ApplicationUtil.isAppInForeground(this)

    /**
     * Push notifications of the chat are shown when the SDK allows pushes.
     */
    fun isFeatureEnabled(): Boolean = Configuration.getInstance().allowsPushNotifications

    /**
     * Check-in pushes make the check-in state be fetched again.
     */
    fun handlePushEvent(event: ChatPushEvent) {
        // Reading value creates the check-in manager if it does not exist yet.
        checkInManager.value.handlePushEvent(event)
    }

    private fun onCheckInSignal(signal: CheckInSignal) {
        // A signal that arrives before a chat exists is dropped.
        val chatId = chatManager?.communication?.id ?: return
        Logger.d("[CheckIn] signal %s for chat %d", signal, chatId)
        // The signal only triggers a fresh status request for the current chat.
        checkInManager.value.requestStatus(chatId)
    }

    // ChatManager.ChatStatusListener

    override fun onChatCreated(chat: Chat?) {
        // A null chat is ignored, so no session start is reported for it.
        chat ?: return
        Injection.provideUjetEventNotificationManager().notifySessionStarted(
            createSessionEventData(chat, UjetEventType.SessionCreated))
        // From here on, onDestroy reports an end for this chat unless the chat is already closed.
        chatStarted = true
        lastChatId = chat.id
        localRepository.chat = chat
        localRepository.rateRepository.saveChat(chat)
        // Smart-action results gathered before the chat existed are sent now that the chat exists.
        SmartActionManager.sendPendingResults(chat)
        // Does nothing while the chat has no channel id; the Queued and Assigned updates try
        // again.
        connectTransport(chat)
        // The end user's earlier chats show above this one, loaded once.
        historyManager?.takeIf { !it.loaded }?.requestChatHistory(chat.id, true)
        // Without a bound screen the chat screen is opened, and it catches up through the
        // chatListener setter once it binds.
        chatListener?.onChatCreated(chat) ?: UjetChatActivity.startChat(this)
    }

    override fun onChatUpdated(chat: Chat?) {
        chat ?: return
        localRepository.chat = chat
        localRepository.rateRepository.updateChat(chat)
        // The status picks the path: for example, Queued connects the transport and shows waiting,
        // Assigned also records the agent, and Finished, Canceled or Failed end the chat.
        when (chat.chatStatus) {
            ChatStatus.Queued -> {
                // A channel id can arrive after the chat was created.
                connectTransport(chat)
                chatListener?.onChatWaiting(chat)
            }
            ChatStatus.Assigned, ChatStatus.VaAssigned -> {
                connectTransport(chat)
                // The agent is stored under the identity that joined last; before any member has
                // joined, nothing is stored.
                chat.agent?.let { agent -> agentIdentity?.let { agentManager.addAgent(it, agent) } }
                chatListener?.onChatUpdated(chat, agentManager.findAgent(chat))
            }
            // Ending goes through onChatEnded, which closes the transport and reports the end.
            ChatStatus.Finished, ChatStatus.Canceled, ChatStatus.Failed -> onChatEnded(chat)
            else -> chatListener?.onChatUpdated(chat, null)
        }
        // Once check-in has been used, or the chat carries a check-in status, every update asks
        // for the check-in state again; otherwise the lazy manager stays uncreated.
        if (checkInManager.isInitialized() || chat.checkInStatus != null) {
            checkInManager.value.requestStatus(chat.id)
        }
    }

    override fun onChatEnded(chat: Chat) {
        disconnectTransport()
        // Marking the chat closed keeps onDestroy from reporting this end a second time.
        messageManager?.isChatClosed = true
        reportSessionEnded(chat)
        // Without a chat screen nothing is left to show, so the service stops.
        chatListener?.onChatFinished(chat, null) ?: finish()
    }

    override fun onPostSessionTransfer(success: Boolean?) {
        // null means the transfer is still running; true and false stop the refresh, and false
        // also shows an error.
        when (success) {
            null -> chatListener?.setRefreshing(true)
            true -> chatListener?.setRefreshing(false)
            false -> {
                chatListener?.setRefreshing(false)
                chatListener?.showMessage(getString(R.string.ujet_error_request))
            }
        }
    }

    override fun onQueueFailed() {
        // Queue failure, missing transports and an unavailable menu all show the same
        // connect-failure message.
        chatListener?.onChatFailed(getString(R.string.ujet_error_chat_connect_fail_android))
    }

    override fun onNoTransportsAvailable() {
        chatListener?.onChatFailed(getString(R.string.ujet_error_chat_connect_fail_android))
    }

    override fun onQueueStatus(code: Int) {
        // The code is only logged; the screen gets a generic queued message.
        Logger.d("Chat queued (%d)", code)
        chatListener?.showQueuedMessage()
    }

    override fun onChatError(message: String, errorCode: Int, responseMessage: String?) {
        Logger.w("%s (%d): %s", message, errorCode, responseMessage)
        val listener = chatListener
        // With a bound screen the error goes to it; otherwise a new chat screen is started to show
        // it.
        if (listener != null) {
            listener.onChatEntryFailed(errorCode, responseMessage)
        } else {
            // The chat screen reads the error from these extras.
            startActivity(Intent(this, UjetChatActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("error_code", errorCode)
                .putExtra("error_message", responseMessage))
        }
    }

    override fun onMenuReady(menuId: Int) {
        // A pre-session smart action comes first; the chat is created once it is done.
        chatManager?.createChat(menuId)
    }

    override fun onMenuUnavailable() {
        chatListener?.onChatFailed(getString(R.string.ujet_error_chat_connect_fail_android))
    }

    override fun onError() {
        chatListener?.onConnectionError(getString(R.string.ujet_error_request))
    }

    override fun onVirtualAgentSettings(settings: VirtualAgentSettings?) {
        virtualAgentSettings = settings
        // True only when settings exist and are enabled, so null settings turn the virtual agent
        // off in the parser.
        messageParser?.isVirtualAgentEnabled = settings?.isEnabled == true
        // Settings that arrive before a chat exists are kept but not shown.
        val chat = chatManager?.communication ?: return
        chatListener?.onVirtualAgentSettingsUpdated(settings, chat)
    }

    override fun onItemsUpdated(items: List<*>?) {
        Logger.d("Chat items updated: %d", items?.size ?: 0)
    }

    override fun onChatMessagesReceived(messages: List<ChatMessage>?) {
        val received = messages ?: return
        // Each message is stored first, then all of them go to the screen in one call; a null list
        // is ignored.
        received.forEach { messageManager?.postMessage(it, false) }
        chatListener?.onMessagesReceived(*received.toTypedArray())
    }

    // Transport

    private fun connectTransport(chat: Chat) {
        // At most one transport exists at a time. A later call returns while one exists, and a
        // chat without a channel id waits for a later update.
        if (chatTransport != null) return
        val channelId = chat.channelId ?: return
        // The chat decides the factory; with none, the chat fails as having no transport.
        val factory = ChatManager.getTransportFactory(chat)
        if (factory == null) {
            Logger.w("No chat transport factory for %s", chat.transportType)
            onNoTransportsAvailable()
            return
        }
        // Kept in a field because its identity later marks the end user's own joins and messages.
        val tokenFetcher = ChatAccessTokenFetcherImpl(this, apiManager, chat.id, factory.transportType)
        accessTokenFetcher = tokenFetcher
        // The service is the transport's listener, connecting starts at once, and the conversation
        // id is left null.
        val transport = factory.createChatTransport(
            this, channelId, null, this, tokenFetcher,
            TaskVaMessageFetcherImpl(apiManager, chat.id), LoggerImpl
        ).also { it.connect() }
        // Stored before the queue is drained, so messages sent from now on skip the queue.
        chatTransport = transport
        // The transport queues these until its conversation is ready.
        pendingMessages.forEach { transport.send(it) }
        // Emptied after sending, so a later reconnect does not send these messages again.
        pendingMessages.clear()
    }

    private fun disconnectTransport() {
        // A second call finds the field null and does nothing more; afterwards text messages queue
        // again and enqueueMessage returns false.
        chatTransport?.disconnect()
        chatTransport = null
    }

    override fun onTransportStateChanged(state: ChatTransportState) {
        Logger.d("Chat transport state %s", state)
        when (state) {
            ChatTransportState.CONNECTED -> {
                // Connected is shown only once a chat exists, and without an agent.
                val chat = chatManager?.communication ?: return
                chatListener?.onChatConnected(chat, null)
            }
            ChatTransportState.CONNECTING -> chatListener?.showConnecting()
            ChatTransportState.ERROR -> chatListener?.onConnectionError(getString(R.string.ujet_error_chat_connect_fail_android))
            ChatTransportState.DISCONNECTED -> chatListener?.onChatDisconnected()
        }
    }

    override fun onMessageSent(chatMessage: SendableChatMessage) {
        // A confirmed send marks the message Sent and records that the end user has messaged.
        chatMessage.messageStatus = ChatMessageStatus.Sent
        endUserMessaged = true
        messageManager?.postMessage(chatMessage, false)
    }

    override fun onMessageSendFailed(chatMessage: SendableChatMessage) {
        // Also used for media whose upload failed.
        chatMessage.messageStatus = ChatMessageStatus.Failed
        messageManager?.postMessage(chatMessage, false)
    }

    override fun onMemberJoined(identity: String) {
        Logger.d("Chat member joined: %s", identity)
        // Only the first join of an identity other than the end user's own is taken as a new
        // agent.
        if (identity != accessTokenFetcher?.identity && agentManager.getAgent(identity) == null) {
            // The chat's agent once the chat names one; refreshChat below brings it otherwise.
            agentIdentity = identity
            // With no agent on the chat yet, an empty Agent is stored; onChatUpdated replaces it
            // once the chat names one.
            agentManager.addAgent(identity, chatManager?.communication?.agent ?: Agent())
        }
        // Every join, known or new, makes the chat be fetched again, as every leave does.
        chatManager?.refreshChat()
    }

    override fun onMemberLeft(identity: String) {
        Logger.d("Chat member left: %s", identity)
        chatManager?.refreshChat()
    }

    override fun onTypingStarted(identity: String) {
        typingIdentity = identity
        // Voice input stays off while someone types; the setter repeats this for a newly bound
        // screen.
        chatListener?.disableVoice()
    }

    override fun onTypingEnded(identity: String) {
        // Only the member recorded as typing is cleared, but voice input is turned back on
        // whenever any member stops typing.
        if (typingIdentity == identity) typingIdentity = null
        chatListener?.enableVoice()
    }

    override fun onMessageReceived(sid: String, body: String, author: String?, date: Date, index: Long) {
        // Without a parser the message is dropped.
        val parser = messageParser ?: return
        // A body that fails to deserialize is logged and dropped, and a null result is dropped
        // too.
        val content = try {
            Uson.getInstance().deserialize(body, ChatMessageContent::class.java)
        } catch (e: Exception) {
            Logger.w(e, "Unreadable chat message %s", sid)
            null
        } ?: return
        val endUserIdentity = accessTokenFetcher?.identity
        // A missing author is passed as an empty string; the end user's identity lets the parser
        // tell the user's own messages from others'.
        val messages = parser.parseMessageContent(sid, content, author ?: "", date, index, endUserIdentity, null)
            ?.filterNotNull() ?: return
        // A null author, or the end user's own identity, does not count as an agent message; if
        // the end user's identity is unknown, any named author counts.
        if (author != null && author != endUserIdentity) {
            agentMessaged = true
            // A message ends the author's typing.
            if (typingIdentity == author) onTypingEnded(author)
        }
        // Handled like any batch from ChatManager: stored, then shown.
        onChatMessagesReceived(messages)
    }

    // ChatServiceInteractor

    override fun sendChatMessage(text: String): Boolean {
        // Returns false only when no chat exists; otherwise the message is shown as pending before
        // any send.
        if (chatManager?.communication == null) return false
        val message = EndUserChatMessage.createPending(localIdGenerator.getChatLocalId(), Date(), text)
        messageManager?.postMessage(message, false)
        // Without a transport yet (no channel id so far) the message waits for it.
        chatTransport?.send(message) ?: pendingMessages.add(message)
        // The draft is cleared because its text is now sent or queued.
        draft = null
        return true
    }

    override fun enqueueMessage(message: SendableChatMessage): Boolean {
        // A resend needs a live transport; without one nothing changes and false is returned.
        val transport = chatTransport ?: return false
        message.messageStatus = ChatMessageStatus.Resent
        messageManager?.postMessage(message, true)
        transport.send(message)
        return true
    }

    override fun markAsRead() {
        notificationManager?.cancelNotification(100001)
    }

    override fun endChat(endedBy: String) {
        Logger.d("Chat ended by %s", endedBy)
        val chat = chatManager?.communication
        // A chat that has already ended (the screen reports who ended it) is not ended again.
        if (chat == null || chat.chatStatus == ChatStatus.Finished || chat.chatStatus == ChatStatus.Canceled ||
            chat.chatStatus == ChatStatus.Failed) return
        // Both are recorded before the request, so reportSessionEnded keeps this reason rather
        // than deriving one.
        isSessionEndRequested = true
        this.endedBy = endedBy
        chatManager?.sendChatEndRequest(false)
    }

    override fun onTypingStarted() {
        chatTransport?.onTypingStarted()
    }

    override fun onTypingStopped() {
        chatTransport?.onTypingStopped()
    }

    override fun resumeChat(): Boolean {
        val chatManager = chatManager ?: return false
        // The failure callback shows the connect error. The return value tells only whether a chat
        // exists now, not whether resuming worked.
        chatManager.resume { chatListener?.onChatFailed(getString(R.string.ujet_error_chat_connect_fail_android)) }
        return chatManager.communication != null
    }

    override fun finish(): Boolean {
        disconnectTransport()
        // The foreground notification is removed before the service stops itself; the result is
        // always true.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        return true
    }

    /**
     * Tells the host app the session ended (once), and answers its Ujet.disconnect callback if one
     * waits.
     */
    private fun reportSessionEnded(chat: Chat) {
        // A reason already set by endChat is kept. Otherwise timeout wins, then an end the end
        // user requested, and else agent; for example, no timeout and no request gives agent.
        if (endedBy == null) endedBy = if (chat.hasTimeoutAt) "timeout" else if (isSessionEndRequested) "end_user" else "agent"
        Injection.provideUjetEventNotificationManager().notifySessionEnded(
            createSessionEventData(chat, UjetEventType.SessionEnded))
        SessionManagerUtil.clearSession()
    }

    private fun createSessionEventData(chat: Chat, type: UjetEventType): SessionEventData {
        // Ended events carry the agent's display name and the end reason, and started events leave
        // both null; a missing agent or virtual agent id is sent as 0.
        val ended = type == UjetEventType.SessionEnded
        return SessionEventData(
            MenuData(chat.menuId.toString(), chat.menuName, chat.menuPath, ujetContext.menuKey),
            "chat", chat.id.toString(), chat.endUser?.identifier, chat.agentId ?: 0, chat.virtualAgentId ?: 0,
            if (ended) agentManager.findAgent(chat)?.displayName else null, if (ended) endedBy else null, null,
            ujetContext.sessionData
        )
    }

    override fun getChatId(): String? = chatManager?.communication?.id?.toString()

    override fun saveDraft(text: String?) {
        draft = text
    }

    override fun rejoinChat(afterHoursIsDeflection: Boolean) {
        val chatId = chatManager?.communication?.id ?: return
        // Without a chat nothing is submitted; the flag reaches the check-in manager as a lambda.
        checkInManager.value.submitAfterHours(chatId) { afterHoursIsDeflection }
    }

    override fun disconnect() {
        disconnectTransport()
    }

    override fun sendMessagePreview(text: String?) {
        // A null text is sent as an empty preview.
        chatTransport?.sendMessagePreview(ChatMessagePreview.from(text ?: ""))
    }

    override fun setUnreadCount(count: Int) {
        // A count of zero means the chat has been read, so the chat notification is cancelled.
        if (count == 0) markAsRead()
    }

    override fun onStop2() {
        // The screen unbinds here, so later events reach no screen until a new listener is set.
        chatListener = null
    }

    // SmartActionListener: in-session smart actions are shown on the chat screen.

    /**
     * Each file the end user sends shows in the chat as their message while it uploads; once uploaded, the message
     * goes to the conversation with its media id, and a failed upload shows as a failed message.
     */
    private val mediaUploadListener = object : MediaUploader.MediaUploadListener {
        override fun onUploadStart(mediaFiles: Array<out MediaFile>) {
            Logger.v("Start uploading %d media files", mediaFiles.size)
            // Each file gets a new local id and a pending message of its type; any type other than
            // photo or video is shown as a document.
            mediaFiles.forEach { file ->
                val localId = localIdGenerator.getChatLocalId()
                val message = when (file.type) {
                    MediaFile.Type.Photo -> EndUserPhotoChatMessage.createPending(localId, Date(), file)
                    MediaFile.Type.Video -> VideoChatMessage.createPending(localId, Date(), file)
                    else -> EndUserDocumentChatMessage.createPending(localId, Date(), file)
                }
                messageManager?.postMessage(message, false)
            }
        }

        override fun onUploadComplete(successMediaFiles: Array<out MediaFile>, failedMediaFiles: Array<out MediaFile>) {
            Logger.v("%d files uploaded, %d files failed", successMediaFiles.size, failedMediaFiles.size)
            // Each uploaded file's message is found by the file's local id, then sent, or queued
            // while no transport exists; files with no local id or no message are skipped.
            successMediaFiles.forEach { file ->
                val message = file.localId?.let { messageManager?.findMediaMessage(it) } ?: return@forEach
                chatTransport?.send(message) ?: pendingMessages.add(message)
            }
            // A failed file marks its message failed through the same path as a failed send.
            failedMediaFiles.forEach { file ->
                file.localId?.let { messageManager?.findMediaMessage(it) }?.let { onMessageSendFailed(it) }
            }
        }
    }

    override fun showToast(message: String) {
        chatListener?.showMessage(message)
    }

    override fun showDialog(title: String, message: String) {
        chatListener?.showMessage(title)
    }

    /**
     * Smart actions count as visible only while a chat screen is bound; the getters below return
     * null without one.
     */
    override fun isVisible(): Boolean = chatListener != null

    override fun getView(): View? = chatListener?.getRootView()

    override fun getFragmentManager(): FragmentManager? = chatListener?.getFragmentManager()

    override fun getCoBrowseUI(): CoBrowseUI? = chatListener?.getCoBrowseUI()

    override fun showMessage(message: String) {
        chatListener?.showMessage(message)
    }

    override fun dismiss() {
        chatListener?.hideBottomSheet()
        chatListener?.showBiometricsVerification()
    }

    companion object {
        /**
         * Set once the end user or the host asked to end the chat; a running service then no
         * longer counts as a chat to go back to.
         */
        @JvmStatic
        var isSessionEndRequested: Boolean = false
            /**
             * Only this class changes the flag: onCreate clears it and endChat sets it.
             */
            private set
    }
}
