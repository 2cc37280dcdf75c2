/*
 * Loads the end user's earlier chats page by page and turns them into one flat, ordered list of
 * chat messages for the message manager. requestChatHistory enqueues a GET, and its
 * ChatHistoryRequestCallback moves the offset forward and then calls applyChatHistory, so each
 * page is applied only after its request completes. applyChatHistory draws local ids from the
 * shared counter in localIdGenerator, adds date dividers, media notifications and parsed content,
 * posts the list, and writes the last id back to the counter. The offset, the divider label and
 * id, and the today flag are fields kept between pages. A reset load also gives any pendingMessage
 * the next id and hands it to the listener.
 */
package co.lorbemex.android.service.chat

import android.content.Context
import android.text.format.DateFormat
import co.lorbemex.android.R
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.api.constant.HttpMethod
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.common.util.LocaleUtil
import co.lorbemex.android.common.util.TimeUtil
import co.lorbemex.android.commons.domain.chat.message.ChatMessageStatus
import co.lorbemex.android.commons.domain.chat.message.DividerMarkerChatMessage
import co.lorbemex.android.commons.domain.chat.message.HumanAgentChatMessage
import co.lorbemex.android.commons.domain.chat.message.NotificationMessage
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentChatMessage
import co.lorbemex.android.commons.domain.chat.message.WebFormChatMessage
import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage
import co.lorbemex.android.data.chat.ChatMessageParser
import co.lorbemex.android.data.model.ChatHistory
import co.lorbemex.android.data.repository.ChatLocalIdGenerator
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * messageManager and messageParser may be null: without a parser no content messages are built,
 * and without a manager the list is not posted and no earlier divider is moved.
 */
internal class ChatHistoryManager(
    val context: Context,
    val apiManager: ApiManager,
    val messageManager: ChatMessageManager?,
    val localIdGenerator: ChatLocalIdGenerator,
    val messageParser: ChatMessageParser?
) {
    /**
     * Receives the pending message once a reset load has posted the history and given that message
     * a fresh id.
     */
    interface ChatHistoryListener {
        fun onMessageReady(message: ChatMessage)
    }

    /**
     * When null, the pending message is still given a new id but is delivered to no one.
     */
    var listener: ChatHistoryListener? = null

    /**
     * Offset of the next page to request; it starts at 1, is set back to 1 by a reset request and
     * is moved forward by the callback after each successful page.
     */
    var offset = DEFAULT_OFFSET

    /**
     * Label and local id of the most recently placed divider; they persist across pages, so a chat
     * whose date label matches moves this divider instead of adding a second one.
     */
    var dividerLabel: String? = null
    var dividerLocalId: Int? = null

    // Mark if the current chat history has today divider
    var hasTodayDivider: Boolean = false

    /**
     * Set to true by the callback after any response or failure, successful or not.
     */
    var loaded: Boolean = false

    // Pending message while we are waiting for the chat history to be loaded
    var pendingMessage: ChatMessage? = null

    /**
     * Asks for a page of the end user's earlier chats, as seen from chat [chatId], from [offset] on
     * (the first page when [reset]); ChatHistoryRequestCallback applies the answer.
     */
    fun requestChatHistory(chatId: Int, reset: Boolean) {
        if (reset) offset = DEFAULT_OFFSET
        val request = HttpRequest.Builder(apiManager.domain, CHAT_HISTORY, HttpMethod.Get)
            .addPathParam("chatId", chatId)
            .addQueryParam("offset", offset)
            .addQueryParam("page_size", PAGE_SIZE)
            .build()
        // The callback gets the same page size and reset flag, so it can advance the offset and
        // decide whether ids restart.
        apiManager.runner.enqueue(request, ChatHistory::class.java, ChatHistoryRequestCallback(this, PAGE_SIZE, reset))
    }

    /**
     * Converts one page into messages, numbering each entry's messages in ascending order from
     * nextId so the list stays linear; reset restarts the numbering.
     */
    fun applyChatHistory(reset: Boolean, chatHistory: ChatHistory) {
        if (reset) {
            // With reset the counter ends at 1, so the first id taken below is 2.
            localIdGenerator.counter.set(0)
            localIdGenerator.counter.incrementAndGet()
        }

        // The counter is not read again until the end, where it is set to the last id used here.
        var nextId = localIdGenerator.counter.incrementAndGet()

        val newMessages = ArrayList<ChatMessage>()
        // Earliest entry date of the whole page, used to place the divider just before the oldest
        // message.
        var startDate: Date? = null

        // Chats without a commId are skipped together with all their entries.
        chatHistory.chats
            ?.filter { it.commId != null }
            ?.forEach { chatInteraction ->

                // Keep string of the `smart_action.id` to map for the form completed to compare
                // with form with web_form intended to be the `success`
                val smartActionIdWithFormComplete = chatInteraction.entries
                    ?.filter {
                        // The status is trimmed and lowercased first, so " Success " also counts
                        // as a completed form.
                        it.content?.type == CONTENT_TYPE_FORM_COMPLETE
                                && it.content?.data?.status?.trim()?.lowercase() == FORM_COMPLETE_STATUS
                    }
                    ?.map { it.content?.data?.smartActionId }

                // A null entry list gives an empty range; the index is kept because only the first
                // entry of a chat may add a divider.
                for (index in chatInteraction.entries?.indices ?: IntRange.EMPTY) {
                    val entry = chatInteraction.entries?.get(index) ?: continue
                    // A missing timestamp becomes 0, the epoch; timestamps are in seconds and are
                    // multiplied by 1000 to get milliseconds.
                    val timestamp = entry.timestamp ?: 0L

                    val timestampDate: Date? = try {
                        Date(timestamp * 1000)
                    } catch (e: Exception) {
                        null
                    }

                    timestampDate?.let { date ->
                        val currentStartDate = startDate
                        // Keeps the minimum, so entries that arrive out of order still yield the
                        // oldest date.
                        if (currentStartDate == null || date < currentStartDate) {
                            startDate = date
                        }

                        val contentString = entry.content?.content

                        // Only the first entry of each chat, and only if it carries text content,
                        // may add or move a divider.
                        if (index == 0 && contentString != null) {
                            // Add divider with te correct date label in the beginning of the first
                            // message
                            val dateDiff = TimeUtil.getDateDifference(date, Date())
                            // The day difference from now picks the label: 0 gives today, 1 gives
                            // yesterday, anything else a localized month and day.
                            val dateLabel: String = when (dateDiff) {
                                0 -> {
                                    // Recorded so that the end of the method does not add a second
                                    // today divider.
                                    hasTodayDivider = true
                                    context.getString(R.string.ujet_time_today)
                                }
                                1 -> {
                                    context.getString(R.string.ujet_time_yesterday)
                                }
                                else -> {
                                    // Example: a date from last year gets the pattern "MMMM dd,
                                    // yyyy", while an earlier date in the current year keeps "MMMM
                                    // dd".
                                    var pattern = "MMMM dd"

                                    val now = Date()
                                    val calendar = Calendar.getInstance()
                                    calendar.time = date
                                    val year = calendar[Calendar.YEAR]
                                    calendar.time = now
                                    if (year < calendar[Calendar.YEAR]) {
                                        pattern += ", yyyy"
                                    }

                                    val locale = LocaleUtil.getCurrentLocale(context)
                                    // getBestDateTimePattern rearranges the skeleton into the
                                    // order and punctuation the locale uses.
                                    val bestPattern = DateFormat.getBestDateTimePattern(locale, pattern)
                                    val dateFormat = SimpleDateFormat(bestPattern, locale)

                                    dateFormat.format(date)
                                }
                            }

                            // Consecutive chats on the same day share one divider instead of
                            // repeating the label.
                            if (dividerLabel == dateLabel) {
                                // If labels are the same then update existing marker
                                val message = newMessages.find {
                                    dividerLocalId != null && it.localId == dividerLocalId
                                }

                                message?.also {
                                    // The divider takes a higher id than every message added so
                                    // far, and its time becomes the earliest date seen in this
                                    // page.
                                    it.localId = ++nextId
                                    dividerLocalId = it.localId
                                    it.timestamp = startDate ?: date
                                }
                            } else {
                                // Create new divider with te new proper date label
                                val message =
                                    DividerMarkerChatMessage(++nextId,
                                        nextId.toString(),
                                        date,
                                        dateLabel,
                                        nextId.toLong())
                                newMessages.add(message)
                                dividerLocalId = message.localId
                                // Remembered for the next chat and for the next page.
                                dividerLabel = dateLabel
                            }
                        }

                        // Reserves a fresh id for this entry; after a reset the first entry's
                        // divider gets id 3 and its messages id 4.
                        nextId++

                        entry.sender?.also { senderType ->
                            val sender = if (senderType == "end_user") {
                                senderType
                            } else {
                                // Any sender other than the end user is identified by the current
                                // id string instead of by its type.
                                nextId.toString()
                            }

                            // Create a media notification to indicate that the media has been sent
                            if (senderType == "end_user") {
                                // A photo or video sent by the end user gets a sent notification
                                // that shares the current id with the parsed content.
                                val mediaMessage = when (entry.content?.type) {
                                    "photo" ->
                                        NotificationMessage(
                                            nextId,
                                            nextId.toString(),
                                            date,
                                            context.getString(R.string.ujet_chat_notification_end_user_sent_photo),
                                            nextId.toString(),
                                            nextId.toLong(),
                                        )
                                    "video" ->
                                        NotificationMessage(
                                            nextId,
                                            nextId.toString(),
                                            date,
                                            context.getString(R.string.ujet_chat_notification_end_user_sent_video),
                                            nextId.toString(),
                                            nextId.toLong(),
                                        )
                                    else -> null
                                }

                                mediaMessage?.messageStatus = ChatMessageStatus.Sent
                                mediaMessage?.let { newMessages.add(it) }
                            }

                            val content = entry.content
                            val contentChatMessages = if (content != null) {
                                messageParser?.let {
                                    // Virtual agent parsing is switched on in the shared parser
                                    // before every history entry.
                                    it.isVirtualAgentEnabled = true

                                    // The parser receives the id string, sender type, entry date,
                                    // the id as message index, and the sender built above; a null
                                    // parser yields no messages.
                                    it.parseMessageContent(
                                        nextId.toString(),
                                        content,
                                        senderType,
                                        date,
                                        nextId.toLong(),
                                        sender,
                                        entry.userData,
                                    )
                                }
                            } else {
                                null
                            }

                            // Null items are dropped before indexing, so index counts the
                            // remaining items, including ones skipped below.
                            contentChatMessages?.filterNotNull()?.forEachIndexed { index, item ->
                                var doNotAdd = false

                                // Agent messages whose text is the literal word "null" are skipped
                                // as well, and every web form from history is marked completed.
                                when (item) {
                                    is HumanAgentChatMessage -> {
                                        // Do not add empty human agent message
                                        if (item.message.isNullOrEmpty() || item.message == "null") {
                                            doNotAdd = true
                                        }
                                    }

                                    is VirtualAgentChatMessage -> {
                                        // Do not add empty virtual agent message
                                        if (item.message.isNullOrEmpty() || item.message == "null") {
                                            doNotAdd = true
                                        }
                                    }

                                    is WebFormChatMessage -> {
                                        item.webForm.isCompleted = true

                                        // The status text is set to completed only when the same
                                        // chat has a form_complete entry with status success for
                                        // that smart action id.
                                        if (smartActionIdWithFormComplete?.contains(item.webForm.smartActionId) == true) {
                                            item.webForm.status = context.getString(R.string.ujet_chat_form_status_completed)
                                        }
                                    }

                                    else -> {}
                                }

                                if (!doNotAdd) {
                                    // The first item keeps whatever local id the parser gave it;
                                    // with nextId at 4, the second and third items get 5 and 6.
                                    if (index > 0) {
                                        // Update ID if this is a multiple message we still want the message
                                        // to be linear
                                        nextId++
                                        item.localId = nextId
                                    }

                                    // Every kept history item is shown as already sent.
                                    item.messageStatus = ChatMessageStatus.Sent

                                    newMessages.add(item)
                                }
                            }
                        }
                    }
                }
            }

        // Add new date or update existing date

        // Create the today divider if it does not exist yet
        val todayLabel = context.getString(R.string.ujet_time_today)
        // Only a reset page that has messages but no today divider, and whose last divider is not
        // labelled today, gets a today divider appended after all history messages.
        if (reset && newMessages.isNotEmpty()
            && !hasTodayDivider
            && dividerLabel != todayLabel
        ) {
            // Uses the pending message's time, or now when nothing is pending, minus 30 seconds,
            // so the divider's time is earlier than that message.
            val date = pendingMessage?.timestamp
            val calendar = Calendar.getInstance()
            calendar.time = date ?: Date()
            // Make it as the first date from conversation list item
            calendar.add(Calendar.SECOND, -30)

            // Its id is above every history id, and the pending message is numbered after it.
            val message = DividerMarkerChatMessage(++nextId,
                nextId.toString(),
                calendar.time,
                todayLabel,
                nextId.toLong())
            newMessages.add(message)
            dividerLocalId = message.localId
            dividerLabel = todayLabel
        } else {
            // Update date to have it right before the first newMessages
            startDate?.let {
                val calendar = Calendar.getInstance()
                calendar.time = it
                // Make it as the first date from conversation list item
                calendar.add(Calendar.SECOND, -30)

                var found = false

                // Here the divider is looked up in the list the message manager already holds, not
                // in this page, and it gets the next id and a time 30 seconds before the oldest
                // entry of this page.
                if (dividerLocalId != null) {
                    messageManager?.messages?.find {
                        it.localId == dividerLocalId
                    }?.also { message ->
                        message.localId = ++nextId
                        message.timestamp = calendar.time
                        found = true
                    }
                }

                // dividerLocalId changes only when that divider was found; otherwise it keeps its
                // old value.
                if (found) {
                    dividerLocalId = nextId
                }
            }
        }

        // Later ids from the generator therefore continue after this page.
        localIdGenerator.counter.set(nextId)

        // The whole page goes to the message manager in one call, after all ids are assigned.
        messageManager?.postChatHistory(newMessages)

        // Only a reset load releases the pending message; later pages leave it untouched.
        if (reset) {
            pendingMessage?.also {
                // Let's generate a unique ID for this
                it.localId = localIdGenerator.counter.incrementAndGet()
                // sid and message index follow the new local id; with the counter at 9, all three
                // become 10.
                it.sid = it.localId.toString()
                it.messageIndex = it.localId.toLong()
                // We must re-sync the sub indexes here because this is a new ID
                it.assignSubIndex(it.localId)

                // Delivered only after the history has been posted.
                listener?.onMessageReady(it)
            }
        }
    }

    companion object {
        /**
         * Offsets start at 1, and without a server offset the callback adds PAGE_SIZE to the
         * current one.
         */
        internal const val DEFAULT_OFFSET = 1
        private const val PAGE_SIZE = 20
        private const val CHAT_HISTORY = "chats/{chatId}/history"

        /**
         * The entry type and status that together mark a web form as submitted successfully.
         */
        private const val CONTENT_TYPE_FORM_COMPLETE = "form_complete"
        private const val FORM_COMPLETE_STATUS = "success"
    }
}
