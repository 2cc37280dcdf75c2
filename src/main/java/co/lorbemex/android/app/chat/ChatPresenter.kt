/*
 * Drives the chat screen by turning chat service callbacks into view state, while the view's own
 * actions call the end-chat, transcript and web form methods. Mutable fields such as chatEnded,
 * resumePending and chatStatus are shared between these callbacks and the menu callback classes of
 * this package, which read and write them directly. The ending paths call
 * chatServiceInteractor.endChat and finish, then handleRatingAndExit chooses between clearing
 * rating state, finishing the view and the post-session steps. Transcript PDF generation posts one
 * request and then polls on an IO coroutine scope. Web form handling waits a limited time for the
 * host app's form event, verifies its URI with the server and sends a form-received event. Work
 * done off the main thread reaches the view through MainLooper.post.
 */
package co.lorbemex.android.app.chat

import android.view.View
import androidx.fragment.app.FragmentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import com.google.gson.GsonBuilder
import co.lorbemex.android.R
import co.lorbemex.android.UjetEventType
import co.lorbemex.android.UjetWebFormCallback
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.api.constant.HttpMethod
import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.api.request.EventRequest
import co.lorbemex.android.api.response.MessageResponse
import co.lorbemex.android.app.chat.data.ChatMessageDataSource
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.clean.domain.menu.usecase.GetMenu
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenuId
import co.lorbemex.android.common.util.EventNotificationDataHelper
import co.lorbemex.android.commons.domain.agent.Agent
import co.lorbemex.android.commons.domain.chat.WebForm
import co.lorbemex.android.commons.domain.chat.message.ChatDismissedChatMessage
import co.lorbemex.android.commons.domain.chat.message.ChatEndedMessage
import co.lorbemex.android.commons.domain.chat.message.EndUserPhotoChatMessage
import co.lorbemex.android.commons.domain.chat.message.HumanAgentPhotoChatMessage
import co.lorbemex.android.commons.domain.chat.message.HumanAgentVideoChatMessage
import co.lorbemex.android.commons.domain.chat.message.VideoChatMessage
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentPhotoChatMessage
import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage
import co.lorbemex.android.commons.libs.uson.Uson
import co.lorbemex.android.commons.util.MainLooper
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.UjetContext
import co.lorbemex.android.data.constant.ChatStatus
import co.lorbemex.android.data.model.Chat
import co.lorbemex.android.data.model.ChatTranscriptResponse
import co.lorbemex.android.data.model.VirtualAgentSettings
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.internal.UjetInternal
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.service.chat.checkin.CheckInScreen
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.smartaction.ui.cobrowse.CoBrowseUI
import co.lorbemex.android.smartaction.ui.verification.BiometricsVerification
import java.io.File
import java.util.Locale
import java.util.Timer
import kotlin.concurrent.timerTask

/**
 * Every collaborator is a public val so the callback classes in this package can reach the use
 * cases, view and interactor through the presenter.
 */
internal class ChatPresenter(
    val view: ChatContract.View,
    val ujetContext: UjetContext,
    val biometricsVerification: BiometricsVerification,
    val localRepository: LocalRepository,
    val chatServiceInteractor: ChatServiceInteractor,
    val useCaseHandler: UseCaseHandler,
    val getCompany: GetCompany,
    val getMenu: GetMenu,
    val getSelectedMenuId: GetSelectedMenuId,
    val apiManager: ApiManager,
    val configuration: Configuration
) : ChatContract.Presenter, ChatListener {

    /**
     * A single Timer whose background thread runs TypingStoppedTask; each
     * scheduleTypingStoppedEvent call adds one task, and only the newest is kept in
     * typingStoppedTask.
     */
    val timer = Timer()
    var typingStoppedTask: TypingStoppedTask? = null
    /**
     * Set while a transcript PDF request or its polling runs; initiateChatTranscriptPdfGeneration
     * returns early while it is true, and the error and polling exits clear it.
     */
    var transcriptInProgress = false
    /**
     * While true, onChatConnected skips its UI updates and onChatCreated keeps progress visible;
     * onChatUpdated, onChatWaiting, onChatFinished and the resume callback's error paths clear it.
     */
    var resumePending = false
    /**
     * The last status reported by the updated, connected, waiting or finished callbacks.
     */
    var chatStatus: ChatStatus? = null
    var virtualAgentSettings: VirtualAgentSettings? = null
    /**
     * Once true, setEndChatVisible ignores requests to show the end chat control; onChatFinished
     * and the ChatEndedMessage handling may set it back to false for an end that is not a timeout.
     */
    var chatEnded = false
    /**
     * Filled from the cached company's chat settings by startChatSession; it stays false when
     * those settings are absent or the lookup fails.
     */
    var chatPreviewEnabled = false
    /**
     * Written by the rejoin callback before rejoinChat: the inverse of the context's
     * launchedFromMenu on success, and false on its failure paths.
     */
    var startedChatDirectly = false
    /**
     * Read by handleRatingAndExit: when it is set during an exiting flow, post-session info is
     * shown once and the flag is cleared.
     */
    var postSessionPending = false
    /**
     * An IO scope created for each accepted form event in listenWebFormEvent; the time-out task
     * and cancelWebFormListening cancel it.
     */
    var webFormScope: CoroutineScope? = null
    /**
     * An IO scope created for each downloadChatTranscriptPdf call to run the polling; it is
     * cleared once a finished transcript arrives.
     */
    var transcriptScope: CoroutineScope? = null
    /**
     * A one-shot timer that enforces WEB_FORM_RESPONSE_TIME_LIMIT; each new listen cancels the
     * previous timer first.
     */
    var webFormTimer: Timer? = null
    /**
     * True from listenWebFormEvent until the timer fires or the form work resets it;
     * cancelWebFormListening does nothing while it is false.
     */
    var webFormListening = false
    /** True while the web form timer is still waiting for the host app's form event. */
    var webFormPending = false
    /**
     * The parent job of webFormScope; it is cancelled in the finally block once verification ends.
     */
    var formJob: Job? = null

    /**
     * Compared against the lowercased text after the last dot of an agent video path, so
     * "clip.AVI" and "clip.avi" are both refused.
     */
    val unsupportedExtensions = listOf("wmv", "avi")

    override fun showEndConversation() {
        view.showEndConversation()
    }

    /**
     * Resets the view for an active chat. Send is enabled only in Queued, Assigned or VaAssigned,
     * so a Finished update, for example, disables it. Co-browse is shown only when it is available
     * and the status is Assigned.
     */
    override fun onChatUpdated(chat: Chat, agent: Agent?) {
        resumePending = false
        chatStatus = chat.chatStatus

        view.setAttachButtonVisible(false)
        view.setMuted(true)
        view.setSendEnabled(
            arrayOf(
                ChatStatus.Queued, ChatStatus.Assigned, ChatStatus.VaAssigned
            ).any { it == chat.chatStatus }
        )
        showAgentInfo(agent, chat.statusText)
        // A null status text becomes an empty title.
        view.showTitle(chat.statusText ?: "")
        updateVirtualAgentState(chat)
        view.setCoBrowseVisible(chat.isCoBrowseAvailable && chat.chatStatus == ChatStatus.Assigned)
    }

    override fun getFragmentManager(): FragmentManager? {
        return view.getFragmentManager()
    }

    override fun getCoBrowseUI(): CoBrowseUI? {
        return view.getCoBrowseUI()
    }

    override fun sendSmartActionInputText() {
        // The stored input text is sent only while the view is active and only when it is
        // non-empty, then cleared so it is not sent twice.
        if (view.isActive()) {
            val inputText = SmartActionManager.sharedPreferences?.getString("input_text", null)
            if (!inputText.isNullOrEmpty()) {
                chatServiceInteractor.sendChatMessage(inputText)
                SmartActionManager.clearInputText()
            }
        }
    }

    override fun getRootView(): View? {
        return view.getRootView()
    }

    override fun showBiometricsVerification() {
        view.showBiometricsVerification(biometricsVerification)
    }

    override fun showConnecting() {
        if (view.isActive()) {
            view.showConnecting()
        }
    }

    override fun hideBottomSheet() {
        if (view.isActive()) {
            view.hideBottomSheet()
        }
    }

    override fun onChatConnected(chat: Chat, agent: Agent?) {
        // A pending resume leaves the view as it is, but the status is still recorded below.
        if (!resumePending) {
            setEndChatVisible(true)
            view.setProgressVisible(false)
            showAgentInfo(agent, chat.statusText)
            view.setMuted(true)
        }

        chatStatus = chat.chatStatus
    }

    /**
     * Ends the chat with the given reason, finishes the interactor, then runs the rating flow as
     * not exiting. chatEnded is set first so that setEndChatVisible cannot bring the control back.
     */
    fun endChat(endedBy: String) {
        chatEnded = true

        chatServiceInteractor.endChat(endedBy)
        chatServiceInteractor.finish()

        view.showEmptyState()
        view.setStatusBarColor(R.string.ujet_chat_exit)
        handleRatingAndExit(false)
    }

    override fun onConnectionError(message: String) {
        view.openUrl(message)
        setEndChatVisible(true)
        view.setProgressVisible(false)
    }

    override fun onChatCreated(chat: Chat) {
        // Progress stays on while the chat is in a live status or a resume is pending.
        view.setProgressVisible(
            arrayOf(
                ChatStatus.Queued, ChatStatus.Assigned, ChatStatus.VaAssigned
            ).any { it == chat.chatStatus } ||
                    resumePending
        )
        view.showBiometricsVerification(biometricsVerification)
    }

    override fun onAgentUpdated(chat: Chat, agent: Agent) {
        showAgentInfo(agent, chat.statusText)
        view.showTitle(chat.statusText ?: "")
    }

    /**
     * Decides what follows a chat end. The last communication is consulted only when rating is
     * possible and post-session is not required. If post-session is disabled there, a pending
     * rating stops at setCameraEnabled(isExiting); otherwise rating state is cleared, the view is
     * finished, and only an exit without a required rating goes on to post-session info or
     * hideAttachments. If post-session is enabled there, rating is marked impossible and saved,
     * and setRecordingState is called. Every other case takes the clear-and-finish path.
     */
    fun handleRatingAndExit(isExiting: Boolean) {
        if (localRepository.rateRepository.preferences.getBoolean("co.lorbemex.android.rate.possible", false) &&
            !localRepository.rateRepository.preferences.getBoolean("co.lorbemex.android.post_session.required", false)) {

            val communication = localRepository.rateRepository.lastCommunication
            // A missing last communication counts as post-session disabled, because the check is
            // != true.
            if (communication?.isPostSessionEnabled != true) {
                if (localRepository.rateRepository.hasPendingRating()) {
                    view.setCameraEnabled(isExiting)
                    return
                }

                localRepository.rateRepository.clear()
                view.finish()
                // A non-exiting call, or a required rating, stops right after the view is
                // finished.
                if (!isExiting || isRatingRequired()) {
                    return
                }
                // Post-session info is shown once; the flag is then reset so the next exit falls
                // through to hideAttachments.
                if (postSessionPending) {
                    view.showPostSessionInfo()
                    postSessionPending = false
                    return
                }
                view.hideAttachments()
            } else {
                localRepository.rateRepository.setRatePossible(false)
                localRepository.rateRepository.save()
                view.setRecordingState(isExiting)
            }
        } else {
            // Rating is not possible or post-session is required: the same clear, finish and exit
            // steps as the branch above.
            localRepository.rateRepository.clear()
            view.finish()
            if (!isExiting || isRatingRequired()) {
                return
            }
            if (postSessionPending) {
                view.showPostSessionInfo()
                postSessionPending = false
                return
            }
            view.hideAttachments()
        }
    }

    /**
     * True only when the configuration blocks end-user termination and the post-session required
     * preference is false, which is also its default when unset.
     */
    fun isRatingRequired(): Boolean {
        return configuration.blockChatTerminationByEndUser &&
                !localRepository.rateRepository.preferences.getBoolean("co.lorbemex.android.post_session.required", false)
    }

    override fun onChatDisconnected() {
        view.setMuted(true)
        view.setSendEnabled(false)
        view.setProgressVisible(false)
    }

    override fun onChatFailed(message: String) {
        view.openUrl(message)
        chatEnded = true
        view.showEmptyState()
        handleRatingAndExit(false)
    }

    override fun setRefreshing(isLoading: Boolean) {
        if (view.isActive()) {
            view.setRefreshing(isLoading)
        }
    }

    override fun onChatWaiting(chat: Chat) {
        resumePending = false
        chatStatus = chat.chatStatus

        view.setAttachButtonVisible(false)
        setEndChatVisible(false)
        showAgentInfo(null, chat.statusText)
        view.setMuted(true)
        view.setSendEnabled(
            arrayOf(
                ChatStatus.Queued, ChatStatus.Assigned, ChatStatus.VaAssigned
            ).any { it == chat.chatStatus }
        )
        view.setHint(chat.statusText ?: "")
        updateVirtualAgentState(chat)
        view.setCoBrowseVisible(chat.isCoBrowseAvailable && chat.chatStatus == ChatStatus.Assigned)
    }

    // Once the chat has ended, the end chat control is not shown again.
    fun setEndChatVisible(visible: Boolean) {
        // Even when showing is allowed, the control stays hidden while isRatingRequired is true.
        if (chatEnded && visible) return
        view.setEndChatButtonVisible(visible && !isRatingRequired())
    }

    override fun finish() {
        view.finish()
    }

    override fun onChatEntryFailed(int: Int, message: String?) {
        if (int == 409 && !message.isNullOrEmpty()) {
            // An HTTP 409 with a message is treated as an after-hours chat entry.
            Logger.d(
                "[CheckIn] chat entry: HTTP 409 after-hours -> showing after-hours view (message=%s)",
                message
            )
            chatEnded = true
            view.setOnlineStatus(true, message)
            view.setStatusBarColor(R.string.ujet_chat_exit)
        } else {
            // Any other status, or a 409 without a message, only dismisses the dialog.
            view.dismissDialog()
        }
    }

    override fun showCheckIn(screen: CheckInScreen) {
        view.showCheckIn(screen)
    }

    override fun onChatLoaded(chat: Chat) {
        view.setProgressVisible(false)
    }

    override fun showMessage(message: String) {
        view.openUrl(message)
    }

    /**
     * Records the finish and sends an end reason: "timeout" when the chat has a timeout, "agent"
     * when its status is Finished, and none otherwise.
     */
    override fun onChatFinished(chat: Chat, agent: Agent?) {
        resumePending = false
        chatEnded = true
        chatStatus = chat.chatStatus

        view.setStatusBarColor(R.string.ujet_chat_exit)

        if (chat.hasTimeoutAt) {
            chatServiceInteractor.endChat("timeout")
        } else if (chat.chatStatus == ChatStatus.Finished) {
            chatServiceInteractor.endChat("agent")
        }

        // A required rating ends the screen through the rating flow instead of the closed-input
        // state below.
        if (isRatingRequired()) {
            chatServiceInteractor.finish()
            view.showEmptyState()
            handleRatingAndExit(false)
            return
        }

        val isTimeout = chat.hasTimeoutAt

        view.requestPermissions()
        setEndChatVisible(false)
        view.setProgressVisible(false)
        // chatEnded was set to true above and now stays true only for a timeout, so after a normal
        // finish setEndChatVisible(true) can show the control again.
        chatEnded = isTimeout
        view.setStatusBarColor(R.string.ujet_chat_exit)
        view.setInputVisibility(false, false)
        view.setMuted(true)
        // Send stays enabled only if the finished chat still reports Queued, Assigned or
        // VaAssigned.
        view.setSendEnabled(
            arrayOf(
                ChatStatus.Queued, ChatStatus.Assigned, ChatStatus.VaAssigned
            ).any { it == chat.chatStatus }
        )
        view.setProgressVisible(false)
        setEndChatVisible(false)
        view.setOnlineStatus(false, null)
        showAgentInfo(agent, chat.statusText)

    }

    override fun onMessagesReceived(vararg chatMessages: ChatMessage) {
        // Only ChatEndedMessage and ChatDismissedChatMessage are handled; other message types are
        // ignored. return@forEach moves on to the next message.
        chatMessages.forEach { chatMessage ->
            when {
                chatMessage is ChatDismissedChatMessage -> view.showEndScreen()
                chatMessage is ChatEndedMessage -> {
                    // With a required rating, the chat is ended with reason "timeout" or "agent"
                    // and the screen goes through the rating flow; the rest of this branch is
                    // skipped for that message.
                    val ratingRequired = isRatingRequired()
                    val isTimeout = chatMessage.isTimeout
                    if (ratingRequired) {
                        endChat(if (isTimeout) "timeout" else "agent")
                        return@forEach
                    }

                    view.requestPermissions()
                    setEndChatVisible(false)
                    view.setProgressVisible(false)
                    // As in onChatFinished, chatEnded ends up true only when the ended message was
                    // a timeout.
                    chatEnded = isTimeout
                    view.setStatusBarColor(R.string.ujet_chat_exit)
                    view.setInputVisibility(false, false)
                    view.setVoiceEnabled(false)
                    view.setProgressVisible(false)
                }
            }
        }
    }

    override fun setInputVisibility(isEnabled: Boolean, isVisible: Boolean) {
        view.setInputVisibility(isEnabled, isVisible)
    }

    override fun showStringRes(index: Int) {
        view.showStringRes(index)
    }

    override fun disableVoice() {
        view.setVoiceEnabled(false)
    }

    override fun enableVoice() {
        view.setVoiceEnabled(true)
    }

    override fun showQueuedMessage() {
        view.showQueuedMessage()
    }

    /**
     * Shows the attachment at index according to the message type. For agent messages with several
     * files, an index at or past the file count shows nothing. Messages of any other type are
     * ignored.
     */
    fun openMessageAttachment(chatMessage: ChatMessage, index: Int) {
        when (chatMessage) {
            is EndUserPhotoChatMessage -> chatMessage.mediaFile.filename?.let {
                view.showSubtitle(it)
            }
            is VideoChatMessage -> chatMessage.mediaFile.filename?.let {
                view.showInfo(it)
            }
            is HumanAgentPhotoChatMessage -> with(chatMessage) {
                var path: String? = null
                if (index < mediaFiles.size) {
                    path = mediaFiles[index].cacheFilePath
                }
                with(path) {
                    if (this == null) return@with
                    view.showSubtitle(this)
                }
            }
            is VirtualAgentPhotoChatMessage -> chatMessage.photoUrl?.let {
                view.showSubtitle(it)
            }
            is HumanAgentVideoChatMessage -> with(chatMessage) {
                var path: String? = null
                if (index < mediaFiles.size) {
                    path = mediaFiles[index].cacheFilePath
                }

                with(path) {
                    if (this == null) return@with

                    // The extension is the text after the last dot, or empty when there is no dot.
                    // "clip.WMV" gives "wmv" and is refused, while a path with no dot is shown.
                    val actualExtension = this.substringAfterLast('.', "")
                    val extension = actualExtension.lowercase(Locale.ROOT)
                    if (!unsupportedExtensions.contains(extension)) {
                        view.showInfo(this)
                    } else {
                        view.openUrl("Can't open file")
                    }
                }
            }
        }
    }

    override fun onTransferStateChanged(state: TransferState) {
        // Only a finished transfer and a cold transfer change the toolbar
        when (state) {
            TransferState.TRANSFER_FINISHED -> view.setToolbarVisible(true)
            TransferState.COLD_TRANSFER_INITIATED -> view.setToolbarVisible(false)
            else -> Unit
        }
    }

    override fun hideSpinner() {
        view.hideSpinner()
    }

    override fun onVirtualAgentSettingsUpdated(virtualAgentSettings: VirtualAgentSettings?, chat: Chat) {
        this.virtualAgentSettings = virtualAgentSettings
        updateVirtualAgentState(chat)
    }

    /**
     * The company lookup runs immediately and only sets chatPreviewEnabled; the session
     * notification below runs whatever its outcome.
     */
    fun startChatSession() {
        useCaseHandler.executeImmediate(
            getCompany, GetCompany.RequestValues(true, 0),
            object : UseCase.UseCaseCallback<GetCompany.ResponseValue> {
                override fun onSuccess(response: GetCompany.ResponseValue) {
                    chatPreviewEnabled = response.company.chatSettings?.messagePreview ?: false
                    Logger.d("Chat preview enabled $chatPreviewEnabled")
                }

                override fun onError() {
                    Logger.w("Couldn't get cached company data")
                }
            }
        )

        // Marks the session as resumed under the id "chat". A SessionResumed event is sent only if
        // the session is active and a listener is registered.
        with(Injection.provideUjetEventNotificationManager()) {
            isSessionResumed = true
            sessionId = "chat"
            if (isSessionActive) {
                UjetInternal.ujetEventListener?.onEvent(UjetEventType.SessionResumed,
                    EventNotificationDataHelper.createEventData(UjetEventType.SessionResumed,
                        "chat")
                )
            }
        }
    }

    /**
     * The input is editable only when virtual agent settings exist and are enabled and the status
     * is VaAssigned; a null virtualAgentSettings counts as disabled.
     */
    fun updateVirtualAgentState(chat: Chat) {
        val isVirtualAgentEnabled = virtualAgentSettings?.isEnabled == true
        val isHumanAgentAssigned = chat.chatStatus == ChatStatus.VaAssigned
        if (isVirtualAgentEnabled && isHumanAgentAssigned) {
            view.setEditable(true)
        } else {
            view.setEditable(false)
        }
    }

    /**
     * Ends the chat with reason "end_user"; isExiting is passed on so handleRatingAndExit can
     * continue to post-session info or hideAttachments.
     */
    fun endChatByUser(isExiting: Boolean) {
        chatServiceInteractor.endChat("end_user")

        chatServiceInteractor.finish()

        view.showEmptyState()
        handleRatingAndExit(isExiting)
    }

    /**
     * Starts server-side PDF generation for the ongoing communication's id. A call made while
     * another is in progress only resets the menu state.
     */
    fun initiateChatTranscriptPdfGeneration(cacheDirectory: File, isExiting: Boolean) {
        if (transcriptInProgress) {
            view.setMenuState(false, false, isExiting)
            return
        }

        transcriptInProgress = true
        val communication = localRepository.getOngoingCommunication()
        val chatId: Int = communication.id

        val callback = object : ApiCallback<ChatTranscriptResponse> {
            override fun onResponse(requestId: HttpRequest, response: ApiResponse<ChatTranscriptResponse>) {
                val statusCode = response.statusCode

                // Only a 200 with status "initiated" starts polling; every other response falls
                // through to the error handling below.
                if (statusCode == 200) {
                    if ((response.body as ChatTranscriptResponse?)?.status == "initiated") {
                        val transcriptId: Int? =
                            (response.body as ChatTranscriptResponse?)?.chatTranscriptId
                        transcriptId?.let {
                            downloadChatTranscriptPdf(
                                cacheDirectory,
                                transcriptId,
                                isExiting
                            )
                        }

                        return
                    }
                }

                Logger.e("Chat Transcript PDF Generation error ${response.statusCode}: ${response.message}")
                transcriptInProgress = false
                val errorResponse =
                    Uson().deserialize(response.rawBody, MessageResponse::class.java)
                // The raw error body is read as a MessageResponse. The error code "max_request"
                // clears the input and uses menu state (false, false); any other error uses
                // (false, true).
                if (errorResponse?.errorCode == "max_request") {
                    view.clearInput()
                    view.setMenuState(false, false, isExiting)
                } else {
                    view.setMenuState(false, true, isExiting)
                }
            }

            // On a network failure the flag is cleared and the error menu state is used.
            override fun onFailure(requestId: HttpRequest, throwable: Throwable) {
                transcriptInProgress = false
                view.setMenuState(false, true, isExiting)
            }
        }
        val request =
            HttpRequest.Builder(
                apiManager.domain,
                "chats/{chatId}/generate_transcript_pdf",
                HttpMethod.Post
            )
                .addPathParam("chatId", chatId)
                .build()
        apiManager.runner.enqueue(request,
            ChatTranscriptResponse::class.java,
            callback)
    }

    /**
     * Reports typing stopped once the end user has not typed for a while.
     */
    fun scheduleTypingStoppedEvent() {
        // Fires once after TYPING_STOPPED_DELAY_MILLIS, which is 3000 ms.
        typingStoppedTask = TypingStoppedTask(this).also {
            timer.schedule(it, TYPING_STOPPED_DELAY_MILLIS)
        }
    }

    /**
     * Polls the transcript status on an IO coroutine until it is finished or the attempts run out,
     * posting all view work to the main thread.
     */
    fun downloadChatTranscriptPdf(
        cacheDirectory: File,
        transcriptId: Int,
        isExiting: Boolean
    ) {
        transcriptScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        transcriptInProgress = true

        transcriptScope?.let { scope ->
            scope.launch {
                // counter runs from 1 to 5, so at most five requests are made. The first four are
                // each followed by a 3000 ms delay, so the last request goes out about 12000 ms
                // after the first, plus request time.
                for (counter in 1 until MAX_NUM_OF_REQUESTS) {
                    val result =
                        apiManager.downloadChatPdfTranscript(cacheDirectory, transcriptId)

                    if (result.isSuccess) {
                        val response = result.getOrNull()
                        // Only "finished" ends the loop; any other status waits and polls again.
                        if (response?.status == "finished") {
                            MainLooper.post {
                                view.showFileAttachment(
                                    response.transcriptName,
                                    response.transcriptFile
                                )
                            }

                            // The scope cancels its own coroutine; the break below leaves the loop
                            // before the next suspension point.
                            transcriptScope?.cancel()
                            transcriptScope = null
                            transcriptInProgress = false

                            //Main thread
                            MainLooper.post {
                                view.setMenuState(false, false, isExiting)
                            }

                            break
                        }
                    }

                    // A failed request posts the error menu state, but the loop still goes on to
                    // the next attempt.
                    if (result.isFailure) {
                        transcriptInProgress = false

                        //Main thread
                        MainLooper.post {
                            view.setMenuState(false, true, isExiting)
                        }
                    }

                    // Counters 1 to 4 wait REQUEST_DELAY_MILLIS; counter 5 is the last one and
                    // posts the error menu state instead.
                    if (counter < MAX_NUM_OF_REQUESTS - 1) {
                        delay(REQUEST_DELAY_MILLIS)
                    } else {
                        transcriptInProgress = false

                        //Main thread
                        MainLooper.post {
                            view.setMenuState(false, true, isExiting)
                        }
                    }
                }
            }
        }
    }

    /**
     * MAX_NUM_OF_REQUESTS is an exclusive bound for the polling counter. The three delays are in
     * milliseconds: 3 s between transcript polls, 3 s before typing stopped is reported, and 60 s
     * for a web form response.
     */
    companion object {
        const val MAX_NUM_OF_REQUESTS = 6
        const val REQUEST_DELAY_MILLIS = 3000L
        const val TYPING_STOPPED_DELAY_MILLIS = 3000L
        const val WEB_FORM_RESPONSE_TIME_LIMIT = 60000L
    }

    /**
     * Asks the host app for a web form and waits up to 60000 ms for its event. The timer and the
     * callbacks share the local jobReceivedCallback. Once the timer fires it is set, so any later
     * onError or onEvent is ignored. An accepted event is verified on an IO coroutine that is
     * bounded by the time left.
     */
    fun listenWebFormEvent(webForm: WebForm) {
        // Every required FormMessage value must be present before the host app is asked for the form
        if (webForm.smartActionId == null ||
            webForm.externalFormId.isNullOrEmpty() ||
            webForm.signature.isNullOrEmpty()
        ) {
            view.setMaxLength(R.string.ujet_chat_form_loading_failed_message)
            Logger.e("web form error: one of the required value in FormMessage is empty: smartActionId: ${webForm.smartActionId}, externalFormId: ${webForm.externalFormId}, signature: ${webForm.signature}")
            return
        }

        // Create the metaData map which will be sent to the web Form
        val metaData: MutableMap<String, Any> = mutableMapOf(
            "type" to "form_message_received",
            "smart_action_id" to (webForm.smartActionId ?: -1),
            "signature" to (webForm.signature ?: ""),
            "external_form_id" to (webForm.externalFormId ?: "")
        )

        // The start of the shared time limit; the coroutine timeout below is measured from here,
        // not from when the event arrives.
        val jobAndCallbackSyncTimestamp = System.currentTimeMillis()
        var jobReceivedCallback = false

        // The previous listen's timer is cancelled so only one time-out can fire.
        webFormTimer?.cancel()
        webFormTimer = Timer()
        webFormListening = true
        webFormPending = true
        // Runs on the Timer's own thread, so the view update is posted to the main thread.
        webFormTimer?.schedule(timerTask {
            jobReceivedCallback = true
            webFormScope?.cancel()
            MainLooper.post {
                view.setMaxLength(R.string.ujet_chat_form_time_out_message)
                Logger.e("web form error: timed out")
            }
            webFormTimer = null
            webFormListening = false

        }, WEB_FORM_RESPONSE_TIME_LIMIT)
        val webFormCallback = object : UjetWebFormCallback {
            override fun onError() {
                if (jobReceivedCallback) return

                // On a host app error, the timer is stopped and both flags are cleared before the
                // loading-failed message is shown.
                resetWebFormListening()
                MainLooper.post() {
                    view.setMaxLength(R.string.ujet_chat_form_loading_failed_message)
                    Logger.e("web form error: received error from host app")
                }
            }

            override fun onEvent(event: Map<String?, Any?>) {
                if (jobReceivedCallback) return

                Logger.d("web form: FormDataEvent received: $event")
                // The event arrived in time, so the timer is stopped before it can report a
                // time-out.
                webFormTimer?.cancel()
                webFormTimer = null
                webFormPending = false

                // An empty event shows the loading-failed message; the timer has already been
                // stopped above.
                if (event.isEmpty()) {
                    MainLooper.post() {
                        view.setMaxLength(R.string.ujet_chat_form_loading_failed_message)
                        Logger.e("web form error: FormDataEvent is empty")
                    }
                    return
                }

                // The time left in the 60000 ms window. An event 20000 ms after the sync leaves
                // 40000 ms. A negative remainder is coerced to 0, and withTimeout(0) times out at
                // once.
                val timeSinceSync =
                    WEB_FORM_RESPONSE_TIME_LIMIT - (System.currentTimeMillis() - jobAndCallbackSyncTimestamp)
                val remainingTimeout = timeSinceSync.coerceAtLeast(0L)

                formJob = SupervisorJob()
                formJob?.let {
                    webFormScope = CoroutineScope(Dispatchers.IO + it)
                }

                webFormScope?.let { scope ->
                    scope.launch {
                        try {
                            // Any throwable, including the time-out, is shown on the main thread,
                            // and the finally block always cancels the job and resets the
                            // listening state.
                            withTimeout(remainingTimeout) {
                                verifyUriWithinTimeLimit(event, webForm)
                            }
                        } catch (t: Throwable) {
                            MainLooper.post { showFormErrorMessage(t) }
                        } finally {
                            formJob?.cancel()

                            resetWebFormListening()
                        }
                    }
                }

            }
        }
        // Without a registered listener nothing is sent, but the timer still runs and reports a
        // time-out after 60000 ms.
        UjetInternal.ujetWebFormListener
            ?.ujetWebFormDidReceive(metaData, webFormCallback)
    }

    /**
     * Resets the web form listening state.
     *
     * This function cancels the web form timer and sets the listening and pending flags to false.
     */
    private fun resetWebFormListening() {
        webFormTimer?.cancel()
        webFormTimer = null
        webFormPending = false
        webFormListening = false
    }

    private fun showFormErrorMessage(t: Throwable) {
        // A time-out shows the time-out message; every other throwable shows the
        // loading-failed message.
        val errorMessageId = if (t is TimeoutCancellationException) {
            R.string.ujet_chat_form_time_out_message
        } else {
            R.string.ujet_chat_form_loading_failed_message
        }
        view.setMaxLength(errorMessageId)
        Logger.e("web form error: ${t.message}")
    }

    /**
     * Verifies the form event's URI with the server, then either sends the form event
     * or shows the verification error on the main thread.
     */
    private suspend fun verifyUriWithinTimeLimit(
        event: Map<String?, Any?>,
        webForm: WebForm
    ) {
        // A missing or non-map "data", or a non-string "uri", leaves urlToOpen null; verification
        // still runs on the whole event.
        val urlFormEventData = event["data"] as? Map<*, *>
        val urlToOpen = urlFormEventData?.get("uri") as? String

        // The whole FormDataEvent is serialized and sent for verification.
        val jsonFormEventBody = GsonBuilder().serializeNulls().create().toJson(event)

        // Suspends on the IO coroutine; in either outcome the result is handed to the main thread.
        val verificationResult = apiManager.verifyWebFormUri(jsonFormEventBody)

        if (verificationResult.isSuccess) {
            MainLooper.post { sendFormEvent(urlToOpen, webForm) }
        } else {
            MainLooper.post { showUriVerificationError(event, jsonFormEventBody) }
        }
    }

    /**
     * The view is given the URI only when one exists; the form_received event is sent either way.
     */
    private fun sendFormEvent(urlToOpen: String?, webForm: WebForm) {
        if (urlToOpen != null) {
            view.showError(urlToOpen)
        }
        val communication = localRepository.getOngoingCommunication()
        val communicationType: String = communication.communicationType
        val chatId: Int = communication.id
        // The payload carries only the form name, sent to the ongoing communication's type and chat
        // id.
        val eventPayload = EventRequest.EventRequestPayload(
            name = webForm.name,
        )

        val eventData = EventRequest.EventRequestData(
            "form_received",
            eventPayload,
        )
        val eventRequestBody = EventRequest(eventData)
        apiManager.sendEndUserEvent(communicationType, chatId, eventRequestBody)
    }

    private fun showUriVerificationError(event: Map<String?, Any?>, jsonFormEventBody: String) {
        view.setMaxLength(R.string.ujet_chat_form_loading_failed_message)
        Logger.e("web form error: URI verification failed for FormDataEvent: $event  \n" +
                    "FormDataEvent after serialization: $jsonFormEventBody")
    }

    /**
     * Cancels the listening for web form events.
     */
    @Suppress("TooGenericExceptionCaught")
    fun cancelWebFormListening() {
        // Nothing happens unless a listen is active. The timer is cancelled only while the host
        // event is still awaited, because onEvent has already stopped it otherwise.
        if (webFormListening) {
            try {
                webFormListening = false
                webFormScope?.cancel()
                if (webFormPending) {
                    webFormTimer?.cancel()
                    webFormTimer = null
                }
            } catch (t: Throwable) {
                Logger.e(t.message.toString())
            }
        }
    }

    /**
     * The hint prefers the status text. Without one, the current input text is used if it is
     * non-empty; otherwise the hint is left unchanged.
     */
    fun showAgentInfo(agent: Agent?, statusText: String?) {
        // A null agent leaves the agent views untouched.
        agent?.let {
            view.showToast(it.avatarUrl)
            view.showWarning(it.displayName)
        }

        if (!statusText.isNullOrEmpty()) {
            view.setHint(statusText)
        } else {
            view.getInputText()?.let {
                if (it.isNotEmpty()) {
                    view.setHint(it)
                }
            }
        }
    }

    /**
     * Installs the new data source and requests permissions before applying the same toolbar rule
     * as onTransferStateChanged.
     */
    fun onDataSourceTransfer(dataSource: ChatMessageDataSource, state: TransferState) {
        view.setDataSource(dataSource)
        view.requestPermissions()
        // Only a finished transfer and a cold transfer change the toolbar
        when (state) {
            TransferState.TRANSFER_FINISHED -> view.setToolbarVisible(true)
            TransferState.COLD_TRANSFER_INITIATED -> view.setToolbarVisible(false)
            else -> Unit
        }
    }
}
