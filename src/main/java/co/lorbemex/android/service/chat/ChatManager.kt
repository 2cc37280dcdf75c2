/*
 * Manages one chat at a time. It creates the chat from a menu through the factory, keeps the
 * current Chat with its active and finished flags, and polls the server on a main-looper Handler
 * until the chat ends. createChat, resumeFromPush and updateChatId set communication and then call
 * schedulePollingIfAvailable, which posts a delayed fetchChat. Each fetch response goes through
 * updateChat and then schedules the next poll. canPoll gates every step, so clearing isChatActive
 * or communication, or reaching a terminal status, stops the chain at its next check. Results
 * reach the caller only through chatStatusListener.
 */
package co.lorbemex.android.service.chat

import android.content.Context
import android.os.Handler
import android.os.Looper
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.api.constant.HttpMethod
import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.clean.entity.company.Company
import co.lorbemex.android.common.TaskCallback
import co.lorbemex.android.common.util.ApiRequestUtil
import co.lorbemex.android.common.util.PreferredChannelUtil
import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage
import co.lorbemex.android.data.constant.ChatStatus
import co.lorbemex.android.data.constant.CommunicationType
import co.lorbemex.android.data.constant.PostSessionTransferStatus
import co.lorbemex.android.data.model.Chat
import co.lorbemex.android.data.model.MediaContentResponse
import co.lorbemex.android.data.model.VirtualAgentSettings
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.internal.UjetInternal
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.modulemanager.EntryPointFactory
import co.lorbemex.android.modulemanager.entrypoints.chat.ChatTransportFactory
import co.lorbemex.android.smartaction.manager.SmartActionManager
import java.io.File

/**
 * apiManager serves every chat fetch, status update, settings and media request here, while
 * chatFactory is used only to create a new chat.
 */
internal class ChatManager(private val apiManager: ApiManager,
                           private val chatFactory: ChatFactory) {

    /**
     * The chat being handled, or null when there is none. While it is non-null, createChat refuses
     * to start another chat, and canPoll requires it.
     */
    var communication: Chat? = null

    /**
     * Set when a chat is created, resumed from push or loaded by id. Cleared when the chat ends or
     * hands off to a post-session transfer, which stops polling through canPoll.
     */
    var isChatActive: Boolean = false
    /**
     * Set only by updateChat, from a Finished, Canceled or Failed status.
     */
    var isChatFinished: Boolean = false

    var chatStatusListener: ChatStatusListener? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stays true from posting a poll until that poll's response arrives, so
     * schedulePollingIfAvailable does not post a second poll while one is pending or in flight.
     */
    private var isPollingScheduled: Boolean = false
    /**
     * The posted Runnable is kept so refreshChat and the end paths can remove it from the handler
     * before it fires.
     */
    private var pollingRunnable: Runnable? = null

    /**
     * Once true, a VaAssigned chat no longer gets the 5 s poll. It is set by the first Queued or
     * VaAssigned schedule.
     */
    private var hasShownVaWait = false
    /**
     * Set to true by resume and to false when resumeFromPush starts.
     */
    var isPaused: Boolean = false

    /**
     * Menu id of a creation still in flight, or 0 for none. Ids at or below 0 are rejected first,
     * so 0 never collides. For example, calling createChat(7) twice before the factory answers
     * makes the second call log and return.
     */
    private var pendingMenuId: Int = 0

    private val canPoll: Boolean
        // Prevent resuming polling if the chat has finished.
        get() = communication != null && isChatActive && !isChatFinished

    /**
     * Starts at most one chat. A chat already held, a non-positive menu id and a duplicate
     * in-flight menu each stop here before the factory is called.
     */
    fun createChat(menuId: Int) {
        if (communication != null) {
            Logger.w("Already chat %d is in progress", communication?.id)
            return
        }

        if (menuId <= 0) {
            chatStatusListener?.onChatError("No menu id to create a chat", 0, null)
            return
        }

        if (pendingMenuId == menuId) {
            Logger.e("Already creating a chat with menu %d", pendingMenuId)
            return
        }

        pendingMenuId = menuId

        // Every outcome except onQueueStatus resets pendingMenuId, so a later createChat for the
        // same menu can run again.
        val callback = object : ChatFactory.Callback {

            override fun onQueueStatus(code: Int) {
                chatStatusListener?.onQueueStatus(code)
            }

            override fun onCreateError(code: Int, errorMessage: String?) {
                pendingMenuId = 0
                chatStatusListener?.onChatError("Failed to create a chat", code,
                    errorMessage)
            }

            override fun onCreateChat(chat: Chat) {
                pendingMenuId = 0

                // communication is set before notifying and polling, so canPoll and the listener
                // both see the new chat.
                communication = chat
                isChatActive = true
                isChatFinished = false
                chatStatusListener?.onChatCreated(chat)
                schedulePollingIfAvailable()
                // Settings are requested only after creation, because the chat's language becomes
                // the lang query parameter.
                getVirtualAgentSettings(menuId, chat.language)
            }

            override fun onNoTransports() {
                pendingMenuId = 0
                chatStatusListener?.onNoTransportsAvailable()
            }

        }

        chatFactory.create(menuId, callback)

        Logger.d("Creating chat with menu %d", menuId)
    }

    /**
     * Sends GET menus/{menuId}/virtual_agent_settings with the language and channel=chat. A
     * response without a body still reaches the listener, as null. A transport failure is only
     * logged, and the listener is not called.
     */
    fun getVirtualAgentSettings(menuId: Int, lang: String?) {
        val virtualAgentCallback = object : ApiCallback<VirtualAgentSettings> {
            override fun onResponse(httpRequest: HttpRequest, response: ApiResponse<VirtualAgentSettings>) {
                if (response.body == null) {
                    Logger.w("Failed to get virtual agent settings for menu %d and language \"%s\": %s",
                        menuId, lang, response.message)
                }

                val settings = response.body as VirtualAgentSettings?
                chatStatusListener?.onVirtualAgentSettings(settings)
            }

            override fun onFailure(httpRequest: HttpRequest, throwable: Throwable) {
                Logger.w(throwable, "Failed to get virtual agent settings for menu %d " +
                        "and language \"%s\"", menuId, lang)
            }
        }
        val request = HttpRequest.Builder(apiManager.domain, "menus/{menuId}/virtual_agent_settings",
            HttpMethod.Get)
            .addPathParam("menuId", menuId)
            .addQueryParam("lang", lang)
            .addQueryParam("channel", "chat")
            .build()
        apiManager.runner.enqueue(request, VirtualAgentSettings::class.java,
            virtualAgentCallback)
    }

    /**
     * Forces a company reload first, then loads menus. Whether the company call succeeds or fails,
     * menus load afterwards; on failure cachedCompany stays null for computeEnabledChannels.
     */
    fun start(context: Context) {
        var cachedCompany: Company? = null

        // Menus are requested once the company has answered, so cachedCompany is set unless the
        // company failed to load.
        val loadMenus = {
        ApiRequestUtil.getMenus(context, { response ->
            if (response.hasMenus) {
                // Reached only when hasMenus is true. Otherwise the success lambda ends without
                // notifying the listener.
                val menus = response.menus
                // Only the first menu is used. hasMenus guards the index.
                val menu = menus[0]
                val channels = menu.channels.computeEnabledChannels(cachedCompany)
                // The stored preferred channel is matched against the enabled channels. A null
                // result means no usable channel, which leads to onMenuUnavailable.
                val preferredChannel = PreferredChannelUtil.getPreferredChannel(channels,
                    Injection.provideUjetContext(context)
                        .preferredChannel)

                // The menu is saved before branching, so it is stored whether a chat is created, a
                // smart action takes over, or no channel fits.
                ApiRequestUtil.saveSelectedMenu(context, menu)

                // Create a chat if no pre-session smart action applies
                if (preferredChannel != null) {
                    val psa = menu.sdkMenuSetting.preSessionSmartActionSetting
                    // When a pre-session smart action applies, SmartActionManager is configured
                    // and the listener gets onMenuReady instead of a chat being created here.
                    if (psa?.isEnabledFor(menu, preferredChannel) == true) {
                        SmartActionManager.applyPreSessionSettings(psa)
                        SmartActionManager.updateEnabledTypes(psa)
                        // isEnabledFor returned true only if psa is non-null, so this evaluates to
                        // psa.isEnabled.
                        SmartActionManager.pendingPhotoRequest = psa != null && psa.isEnabled
                        SmartActionManager.communicationType = CommunicationType.Chat
                        chatStatusListener?.onMenuReady(menu.id)
                    } else {
                        createChat(menu.id)
                    }
                } else {
                    chatStatusListener?.onMenuUnavailable()
                }
            }
        }, { chatStatusListener?.onError() })
        }

        val apiCompanyCallback: (GetCompany.ResponseValue) -> Unit =
            { response -> cachedCompany = response.company; loadMenus() }

        // A company failure still loads menus, so only a menu failure reaches onError.
        val errorCallback: () -> Unit = { loadMenus() }

        ApiRequestUtil.getCompanyForceUpdated(context, apiCompanyCallback, errorCallback)
    }

    /**
     * Runs an immediate fetch outside the poll cycle and does nothing without a chat. Its response
     * cancels any queued poll, so the next delay starts counting from now.
     */
    fun refreshChat() {
        val chat = communication
        chat?.let {
            val id = chat.id
            apiManager.getChat(id, object : ApiCallback<Chat> {
                override fun onResponse(httpRequest: HttpRequest, response: ApiResponse<Chat>) {
                    // A queued poll is cancelled and the flag cleared before canPoll is checked, so a
                    // finished chat stops the chain and an active one can schedule the next poll.
                    pollingRunnable?.let {
                        handler.removeCallbacks(it)
                        pollingRunnable = null
                        isPollingScheduled = false
                    }

                    if (!canPoll) {
                        return
                    }

                    // A non-200 status or a missing body skips the update, but polling continues
                    // while canPoll holds.
                    val newChat = response.body as Chat?
                    if (response.statusCode == HTTP_SUCCESS && newChat != null) {
                        updateChat(newChat)
                    }

                    schedulePollingIfAvailable()
                }

                override fun onFailure(httpRequest: HttpRequest, throwable: Throwable) {
                    pollingRunnable?.let {
                        handler.removeCallbacks(it)
                        pollingRunnable = null
                        isPollingScheduled = false
                    }

                    if (!canPoll) {
                        return
                    }

                    // Failures keep polling at the normal delay. There is no backoff and no retry
                    // limit.
                    schedulePollingIfAvailable()
                }
            })
        }
    }

    /**
     * A negative chatId re-fetches the current chat; if there is none, no request is sent and
     * onResumeCallback never runs. On a 200 response with a body, the state is set as in
     * onCreateChat, and onResumeCallback runs only then.
     */
    fun resumeFromPush(chatId: Int, onResumeCallback: () -> Unit) {
        isPaused = false
        val callback = object : ApiCallback<Chat> {
            override fun onFailure(httpRequest: HttpRequest, throwable: Throwable) {
                Logger.w(throwable, "resumeFromPush failed for chat %d", chatId)
            }

            override fun onResponse(httpRequest: HttpRequest, response: ApiResponse<Chat>) {
                val chat = response.body as Chat?
                if (response.statusCode == HTTP_SUCCESS && chat != null) {
                    communication = chat
                    isChatActive = true
                    isChatFinished = false
                    chatStatusListener?.onChatCreated(chat)
                    schedulePollingIfAvailable()
                    onResumeCallback.invoke()
                } else {
                    Logger.w("resumeFromPush: getChat %d returned code=%d (body=%s)",
                        chatId, response.statusCode, chat)
                }
            }
        }
        if (chatId < 0) {
            val savedChat = communication
            if (savedChat != null) {
                apiManager.getChat(savedChat.id, callback)
            }
        } else {
            apiManager.getChat(chatId, callback)
        }
    }

    /**
     * Asks the server to set the current chat back to queued; ResumeChatCallback handles the
     * answer. Without a chat, onQueueFailed runs at once. isPaused becomes true in both cases.
     */
    fun resume(onQueueFailed: () -> Unit) {
        val chat = communication
        if (chat != null) {
            apiManager.updateChat(chat.id, "queued", null, ResumeChatCallback(this, chat.id))
        } else {
            onQueueFailed.invoke()
        }

        isPaused = true
    }

    /**
     * Sends the finished status for the current chat.
     */
    fun sendChatEndRequest(isPostSessionTransfer: Boolean) {
        // With no chat, this returns without a request, and no listener call follows.
        val chatId = communication?.id ?: return
        apiManager.updateChat(chatId, "finished", null, object : TaskCallback<Chat> {
            override fun onTaskFailure() {
                Logger.w("Failed to finish the chat %d", chatId)
                // Even when the request fails, a chat that is still current is ended locally:
                // polling stops, onChatEnded fires and communication is cleared.
                if (communication?.id == chatId) {
                    isChatActive = false
                    pollingRunnable?.let { handler.removeCallbacks(it) }
                    pollingRunnable = null
                    isPollingScheduled = false
                    // The id check above guarantees communication is non-null here. The listener
                    // gets the chat before it is cleared.
                    chatStatusListener?.onChatEnded(communication ?: return)
                    communication = null
                }
            }

            override fun onTaskSuccess(finishedChat: Chat) {
                // A response for a chat that is no longer current is ignored.
                if (communication?.id == finishedChat.id) {
                    val isEnded = finishedChat.chatStatus == ChatStatus.Canceled ||
                        finishedChat.chatStatus == ChatStatus.Failed ||
                        finishedChat.chatStatus == ChatStatus.Finished
                    // An ended chat is reported once, below, not also as an update.
                    if (isEnded && !isPostSessionTransfer) communication = finishedChat else updateChat(finishedChat)
                    // Only isChatActive is cleared here. communication and any pending runnable
                    // stay, and the next fetchChat stops because canPoll is false.
                    if (isPostSessionTransfer) {
                        isChatActive = false
                        return
                    }
                    if (isEnded) {
                        isChatActive = false
                        pollingRunnable?.let { handler.removeCallbacks(it) }
                        pollingRunnable = null
                        isPollingScheduled = false
                        chatStatusListener?.onChatEnded(communication ?: return)
                        communication = null
                    }
                }
            }
        })
    }

    /**
     * Runs from the handler. The runnable has already fired, so it is dropped without
     * removeCallbacks. isPollingScheduled stays true until the response, which blocks a second
     * poll.
     */
    private fun fetchChat() {
        pollingRunnable = null

        if (!canPoll) {
            isPollingScheduled = false
            return
        }

        val chat = communication
        if (chat == null) {
            isPollingScheduled = false
            return
        }
        val id = chat.id

        apiManager.getChat(id, object : ApiCallback<Chat> {
            override fun onResponse(httpRequest: HttpRequest, response: ApiResponse<Chat>) {
                // Cleared before the canPoll check, so a stopped chain leaves the flag false and a
                // later restart can schedule again.
                isPollingScheduled = false

                if (!canPoll) {
                    return
                }

                val chat = response.body as Chat?
                if (response.statusCode == HTTP_SUCCESS && chat != null) {
                    updateChat(chat)
                }

                schedulePollingIfAvailable()
            }

            override fun onFailure(httpRequest: HttpRequest, throwable: Throwable) {
                isPollingScheduled = false

                if (!canPoll) {
                    return
                }

                schedulePollingIfAvailable()
            }
        })
    }

    /**
     * Ignores a chat with a different id than the current one. It also recomputes isChatFinished,
     * so a terminal status makes the caller's next scheduling call do nothing.
     */
    internal fun updateChat(chat: Chat) {
        val current = communication
        if (current == null || current.id != chat.id) {
            return
        }
        communication = chat
        isChatFinished = chat.chatStatus == ChatStatus.Finished || chat.chatStatus == ChatStatus.Canceled ||
            chat.chatStatus == ChatStatus.Failed
        chatStatusListener?.onChatUpdated(chat)
    }

    /**
     * Picks the delay. Queued gets 5 s; the first VaAssigned without an earlier Queued gets 5 s.
     * Otherwise, with no push token, it is 2 s without a channelId and 30 s with one, and with a
     * push token it is 30 s. For example, Queued followed by VaAssigned gives 5 s, then the
     * token-based delay.
     */
    private fun schedulePollingIfAvailable() {
        if (!canPoll || isPollingScheduled) return

        val callback = Runnable { fetchChat() }
        var nextPollDelay: Long
        val communication = communication
        if (communication == null || communication.chatStatus == ChatStatus.Queued) {
            nextPollDelay = 5000L
            hasShownVaWait = true
        } else if (!hasShownVaWait && communication.chatStatus == ChatStatus.VaAssigned) {
            nextPollDelay = 5000L
            hasShownVaWait = true
        } else if (UjetInternal.getUjetRequestListener().onRequestPushToken() == null) {
            nextPollDelay = if (communication.channelId == null) {
                2000L
            } else {
                30000L
            }
        } else {
            // Don't poll often
            nextPollDelay = 30000L
        }

        // The runnable is stored before posting so that refreshChat or an ending chat can remove
        // it.
        pollingRunnable = callback
        handler.postDelayed(callback, nextPollDelay)
        isPollingScheduled = true
    }

    /**
     * After a transfer the conversation can go on under another chat id: that chat is loaded and
     * becomes the current one.
     */
    fun updateChatId(chatId: Int, channelId: String?) {
        // Ignores non-positive ids and the current id. The active and finished flags stay as they
        // are, so polling resumes only if the chat was already active and unfinished.
        if (chatId <= 0 || chatId == communication?.id) return
        apiManager.getChat(chatId, object : ApiCallback<Chat> {
            override fun onResponse(httpRequest: HttpRequest, response: ApiResponse<Chat>) {
                val chat = response.body
                if (response.statusCode != HTTP_SUCCESS || chat == null) {
                    Logger.w("Failed to load the chat %d on channel %s", chatId, channelId)
                    return
                }
                communication = chat
                chatStatusListener?.onChatUpdated(chat)
                schedulePollingIfAvailable()
            }

            override fun onFailure(httpRequest: HttpRequest, throwable: Throwable) {
                Logger.w(throwable, "Failed to load the chat %d on channel %s", chatId, channelId)
            }
        })
    }

    /**
     * True while a task virtual agent handles the chat.
     */
    var taskVaActive: Boolean = false
        /**
         * Writes go through this private setter or through setTaskVaActive.
         */
        private set

    fun setTaskVaActive(active: Boolean) {
        taskVaActive = active
    }

    /**
     * Downloads the media file [mediaId] of the current chat into [directory].
     */
    fun fetchMediaContent(mediaId: Int, directory: File, mediaType: String, callback: ApiCallback<MediaContentResponse>) {
        // Without a chat, this returns without calling callback. The request carries both ids as
        // path parameters and is given directory through setFile.
        val chatId = communication?.id ?: return
        Logger.d("Fetching %s %d of the chat %d", mediaType, mediaId, chatId)
        val request = HttpRequest.Builder(apiManager.domain, "chats/{chatId}/media/{mediaId}", HttpMethod.Get)
            .addPathParam("chatId", chatId)
            .addPathParam("mediaId", mediaId)
            .setFile(directory)
            .build()
        apiManager.runner.enqueue(request, MediaContentResponse::class.java, callback)
    }

    /**
     * Implemented by the chat's caller. Every outcome of this manager's requests is reported
     * through these methods.
     */
    interface ChatStatusListener {
        fun onChatMessagesReceived(messages: List<ChatMessage>?)

        fun onChatCreated(chat: Chat?)

        fun onPostSessionTransfer(success: Boolean?)

        fun onChatEnded(chat: Chat)

        fun onChatUpdated(chat: Chat?)

        fun onQueueFailed()

        fun onNoTransportsAvailable()

        fun onQueueStatus(code: Int)

        fun onChatError(message: String, errorCode: Int, responseMessage: String?)

        fun onMenuReady(menuId: Int)

        fun onMenuUnavailable()

        fun onError()

        fun onVirtualAgentSettings(settings: VirtualAgentSettings?)

        fun onItemsUpdated(items: List<*>?)
    }

    /**
     * InProgress first sends onPostSessionTransfer(null) as a pending signal. A failed first
     * InProgress attempt ends the chat as a transfer, while a retry or any other status reports
     * false. A success whose returned status differs from the requested one also ends the chat as
     * a transfer.
     */
    fun updatePostSessionTransferStatus(status: PostSessionTransferStatus, isRetry: Boolean) {
        val communication = communication ?: return
        val chatId = communication.id
        if (status == PostSessionTransferStatus.InProgress) {
            chatStatusListener?.onPostSessionTransfer(null)
        }

        apiManager.updateChat(chatId, null, status.apiValue, object : TaskCallback<Chat> {
            override fun onTaskFailure() {
                Logger.w("Failed to update post session transfer status for the chat %d", chatId)
                if (status == PostSessionTransferStatus.InProgress && !isRetry) {
                    sendChatEndRequest(true)
                } else {
                    chatStatusListener?.onPostSessionTransfer(false)
                }
            }

            override fun onTaskSuccess(finishedChat: Chat) {
                if (finishedChat.postSessionTransferStatus != status.apiValue) {
                    sendChatEndRequest(true)
                }
            }
        })
    }

    companion object {

        /**
         * Only exactly 200 counts; any other code, even another 2xx, leaves the body unused.
         */
        private const val HTTP_SUCCESS = 200

        /**
         * Returns the first registered ChatTransportFactory whose transport type matches the
         * chat's, or null if none matches.
         */
        fun getTransportFactory(chat: Chat): ChatTransportFactory? =
            EntryPointFactory.provideEntryPoints(ChatTransportFactory::class.java)
                .firstOrNull { it.transportType == chat.transportType }
    }
}
