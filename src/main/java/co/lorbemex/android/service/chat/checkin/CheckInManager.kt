/*
 * Tracks the check-in state of one live chat and reports which check-in screen to show through
 * onScreenChanged. Chat ids passed to requestStatus go into a channel that a coroutine on the
 * given scope drains: it fetches each chat, merges the fetched check-in status into the local one
 * and reports the derived screen. The three user actions clear the local status, restart that
 * consumer and apply the api's result when its callback arrives. An after-hours result pins a
 * screen that later fetches leave in place until setStatus runs again.
 */
package co.lorbemex.android.service.chat.checkin

import androidx.lifecycle.LifecycleCoroutineScope
import co.lorbemex.android.api.request.CheckInEndUserStatusRequest
import co.lorbemex.android.data.constant.ChatStatus
import co.lorbemex.android.data.constant.CheckInStatus
import co.lorbemex.android.data.model.Chat
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.service.chat.push.ChatPushEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

internal class CheckInManager(
    api: CheckInApiAdapter,
    scope: LifecycleCoroutineScope,
    private val onScreenChanged: (CheckInScreen) -> Unit,
) {

    val api: CheckInApi = api
    private val scope: CoroutineScope = scope

    @Volatile
    var status: CheckInStatus? = null
        private set

    /**
     * Dropped by setStatus whenever the status actually changes, so it only lives alongside the
     * status it was set under.
     */
    var endUserStatusRequest: CheckInEndUserStatusRequest? = null

    // Picks which chat statuses end check-in in resolveScreen().
    var afterHours: Boolean = false

    /**
     * Nothing in this class assigns it a non-null value; setStatus nulls it for any status other
     * than null or Requested.
     */
    var requestId: Int? = null
        private set

    /**
     * Pinned screen: non-null only after an AfterHours action result, and reset by every setStatus
     * call.
     */
    private var screen: CheckInScreen? = null

    /**
     * Starts as Queued, which is in neither ended set, so check-in stays actionable before the
     * first fetch.
     */
    var chatStatus: ChatStatus = ChatStatus.Queued
        private set

    /**
     * CONFLATED keeps only the newest unread chat id, so many requestStatus calls during one fetch
     * cause a single further fetch.
     */
    private var statusChannel: Channel<Int> = Channel(Channel.CONFLATED)
    private var consumerJob: Job

    /**
     * Every call unpins the screen, even when the status is unchanged. Example: Requested to
     * Requested keeps endUserStatusRequest and requestId; Requested to TimedOut drops both.
     */
    fun setStatus(status: CheckInStatus?) {
        if (status != this.status) {
            endUserStatusRequest = null
        }
        screen = null
        this.status = status
        if (status != null && status != CheckInStatus.Requested) {
            requestId = null
        }
    }

    /**
     * A pinned screen wins; otherwise the screen is derived fresh on each read, so later changes
     * to afterHours or chatStatus show up.
     */
    val currentScreen: CheckInScreen
        get() {
            screen?.let { return it }
            return resolveScreen()
        }

    /**
     * The chat status is checked before the check-in status. Example: with afterHours false, an
     * Assigned chat gives None even for Requested; with afterHours true, an Assigned chat with
     * TimedOut gives Timeout.
     */
    private fun resolveScreen(): CheckInScreen {
        val status = status
        val chat = chatStatus
        val ended = if (afterHours) endedChatStatuses else assignedChatStatuses
        if (chat in ended) {
            return CheckInScreen.None
        }
        return when (status) {
            CheckInStatus.Requested -> CheckInScreen.Confirm
            CheckInStatus.TimedOut -> CheckInScreen.Timeout
            else -> CheckInScreen.None
        }
    }

    /**
     * Runs after statusChannel is initialised, which launchConsumer needs because it iterates that
     * channel.
     */
    init {
        consumerJob = launchConsumer()
    }

    /**
     * Cancelling the channel discards a queued id, and cancelling the job abandons a fetch in
     * progress. The new channel is created before the new consumer starts, so it never iterates
     * the cancelled one.
     */
    fun restartConsumer() {
        consumerJob.cancel()
        statusChannel.cancel()
        statusChannel = Channel(Channel.CONFLATED)
        consumerJob = launchConsumer()
    }

    /**
     * Makes the consumer fetch the chat and derive the check-in screen again.
     */
    fun requestStatus(chatId: Int) {
        statusChannel.trySend(chatId)
    }

    /**
     * Check-in pushes and the chat's end push change the check-in state on the server.
     */
    fun handlePushEvent(event: ChatPushEvent) {
        requestStatus(event.chatId)
    }

    /**
     * Every fetched chat updates chatStatus and leads to exactly one onScreenChanged call: the
     * branches that adopt the fetched status report and continue, the others fall through to the
     * report at the end.
     */
    private fun launchConsumer(): Job {
        return scope.launch {
            for (chatId in statusChannel) {
                // A null chat skips this id without updating chatStatus or reporting a screen.
                val chat = fetchChatSuspend(chatId) ?: continue
                chatStatus = chat.chatStatus
                val fetched = chat.checkInStatus
                // While a screen is pinned, the fetched check-in status is ignored.
                if (screen != null) {
                    Logger.d("[CheckIn] applyChat kept status=%s (ignored fetched=%s); chatStatus=%s", status, fetched, chatStatus)
                }
                when {
                    screen != null -> {}
                    // A null local status, as after an action cleared it, adopts whatever was
                    // fetched, even null.
                    status == null -> {
                        Logger.d("[CheckIn] applyChat chatId=%d chatStatus=%s checkInStatus=%s", chat.id, chatStatus, fetched)
                        setStatus(fetched)
                        val next = currentScreen
                        Logger.d("[CheckIn] screen -> %s (status=%s)", next, status)
                        onScreenChanged(next)
                        continue
                    }
                    fetched == null -> {
                        Logger.d("[CheckIn] applyChat kept status=%s (ignored fetched=%s); chatStatus=%s", status, fetched, chatStatus)
                    }
                    // A local TimedOut status is only replaced by a fetched
                    // Confirmed, TimedOut, Exited or Skipped status.
                    status == CheckInStatus.TimedOut &&
                        fetched != CheckInStatus.Confirmed &&
                        fetched != CheckInStatus.TimedOut &&
                        fetched != CheckInStatus.Exited &&
                        fetched != CheckInStatus.Skipped -> {
                        // Example: local TimedOut with fetched Requested stays TimedOut, so the
                        // final report still shows Timeout unless the chat status ends check-in.
                        Logger.d("[CheckIn] applyChat kept status=%s (ignored fetched=%s); chatStatus=%s", status, fetched, chatStatus)
                    }
                    else -> {
                        Logger.d("[CheckIn] applyChat chatId=%d chatStatus=%s checkInStatus=%s", chat.id, chatStatus, fetched)
                        setStatus(fetched)
                        val next = currentScreen
                        Logger.d("[CheckIn] screen -> %s (status=%s)", next, status)
                        onScreenChanged(next)
                        continue
                    }
                }
                // Reached when the local status was kept; still reports, because chatStatus may
                // have changed.
                onScreenChanged(currentScreen)
            }
        }
    }

    /**
     * If the consumer is cancelled while waiting, the continuation is no longer active and
     * FetchChatCallback drops the late reply.
     */
    private suspend fun fetchChatSuspend(id: Int): Chat? =
        suspendCancellableCoroutine { cont ->
            api.fetchChat(id, FetchChatCallback(cont))
        }

    /**
     * prev is the status from before the action, so Failed restores what was shown; Failed and
     * Applied both go through setStatus and so also unpin any screen.
     */
    private fun handleActionResult(
        result: CheckInActionResult,
        prev: CheckInStatus?,
        afterHoursIsDeflection: () -> Boolean,
    ) {
        when (result) {
            is CheckInActionResult.Failed -> {
                // The action failed: restore the previous status.
                Logger.d("[CheckIn] action failed; restoring status %s", prev)
                setStatus(prev)
                onScreenChanged(currentScreen)
            }
            is CheckInActionResult.Applied -> {
                // Apply the returned status, then derive the screen.
                Logger.d("[CheckIn] action result=%s", result)
                setStatus(result.status)
                onScreenChanged(currentScreen)
            }
            is CheckInActionResult.AfterHours -> {
                Logger.d("[CheckIn] action result=%s", result)
                // Pin the after-hours screen so fetched chats don't replace it.
                val newScreen = if (afterHoursIsDeflection()) {
                    CheckInScreen.AfterHoursDeflection
                } else {
                    CheckInScreen.AfterHoursClosed(result.message, result.nextAvailability)
                }
                // Status stays null here, so the pinned screen is what currentScreen returns.
                screen = newScreen
                onScreenChanged(newScreen)
            }
        }
    }

    /**
     * Restarts the consumer before clearing the status so a fetch already in flight cannot bring
     * back the old status; the screen shown while waiting comes from a null status, which resolves
     * to None. Calls exitChat.
     */
    fun submitAction(id: Int) {
        val prev = status
        restartConsumer()
        setStatus(null)
        Logger.d("[CheckIn] action started; cleared status (was %s)", prev)
        onScreenChanged(currentScreen)
        api.exitChat(id) { handleActionResult(it, prev, afterHoursIsDeflection = { false }) }
    }

    /**
     * Same sequence as submitAction, but calls confirmChat.
     */
    fun skipAction(id: Int) {
        val prev = status
        restartConsumer()
        setStatus(null)
        Logger.d("[CheckIn] action started; cleared status (was %s)", prev)
        onScreenChanged(currentScreen)
        api.confirmChat(id) { handleActionResult(it, prev, afterHoursIsDeflection = { false }) }
    }

    /**
     * Same sequence with rejoinChat; afterHoursIsDeflection is evaluated only if the result is
     * AfterHours.
     */
    fun submitAfterHours(id: Int, afterHoursIsDeflection: () -> Boolean) {
        val prev = status
        restartConsumer()
        setStatus(null)
        Logger.d("[CheckIn] action started; cleared status (was %s)", prev)
        onScreenChanged(currentScreen)
        api.rejoinChat(id) { handleActionResult(it, prev, afterHoursIsDeflection) }
    }

    /**
     * Example: VaAssigned ends check-in only while afterHours is false.
     */
    companion object {
        // Chat statuses that mean check-in is no longer actionable.
        private val assignedChatStatuses = setOf(
            ChatStatus.Assigned,
            ChatStatus.VaAssigned,
            ChatStatus.Finished,
            ChatStatus.Canceled,
            ChatStatus.Failed
        )

        // Used instead of assignedChatStatuses when afterHours is set.
        private val endedChatStatuses = setOf(ChatStatus.Finished, ChatStatus.Canceled, ChatStatus.Failed)
    }
}
