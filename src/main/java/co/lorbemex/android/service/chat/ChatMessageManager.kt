/*
 * Holds the chat transcript as one list, kept in ChatMessage's own sort order, and refreshes a
 * change listener after changes. postMessage does its work on the main looper. It merges server
 * echoes into locally created copies by localId, drops duplicates by messageSubIndex and adds the
 * chat-ended message at most once. It also counts end-user and human-agent messages.
 * postChatHistory adds older messages without duplicate checks or counting.
 */
package co.lorbemex.android.service.chat

import co.lorbemex.android.app.chat.data.ChatMessageChangeListener
import co.lorbemex.android.app.chat.data.ChatMessageDataSource
import co.lorbemex.android.commons.domain.chat.message.ChatEndedMessage
import co.lorbemex.android.commons.domain.chat.message.ChatMessageStatus
import co.lorbemex.android.commons.domain.chat.message.EndUserChatMessage
import co.lorbemex.android.commons.domain.chat.message.HumanAgentChatMessage
import co.lorbemex.android.commons.domain.chat.message.HumanAgentDocumentChatMessage
import co.lorbemex.android.commons.domain.chat.message.HumanAgentPhotoChatMessage
import co.lorbemex.android.commons.domain.chat.message.HumanAgentVideoChatMessage
import co.lorbemex.android.commons.domain.chat.message.MediaChatMessage
import co.lorbemex.android.commons.domain.chat.message.TransferFailedMessage
import co.lorbemex.android.commons.domain.chat.message.TransferStartedMessage
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentQuickReplyChatMessage
import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage
import co.lorbemex.android.commons.util.MainLooper
import co.lorbemex.android.libs.logger.Logger
import java.util.TreeSet

internal class ChatMessageManager : ChatMessageDataSource {

    /**
     * The list is re-sorted after each insert or timestamp change, so a position read through
     * getMessage can point at a different message once another message arrives.
     */
    val messages: MutableList<ChatMessage> = ArrayList()

    private val sortedIndices: MutableSet<Int> = TreeSet()

    override var changeListener: ChatMessageChangeListener? = null

    /**
     * Set after the first ChatEndedMessage is added. clear does not reset it, so a later ended
     * message is still dropped after clearing.
     */
    private var endedMessageSent = false

    override var isChatClosed = false

    /**
     * Counts only end-user messages that postMessage adds as new; history and reconciled echoes
     * leave it unchanged.
     */
    var endUserMessageCount = 0

    var humanAgentMessageCount = 0

    override val count: Int
        get() = messages.size

    private fun addMessage(message: ChatMessage) {
        // A null messageSubIndex never counts as a duplicate. With a message of sub-index 5
        // stored, a new text message with sub-index 5 is dropped, but a human agent photo, video
        // or document with sub-index 5 is still added.
        val duplicated = messages.any { it.messageSubIndex != null && it.messageSubIndex == message.messageSubIndex }
        if (message !is HumanAgentPhotoChatMessage
            && message !is HumanAgentVideoChatMessage
            && message !is HumanAgentDocumentChatMessage
            && duplicated
        ) {
            return
        }
        messages += message
        messages.sort()
    }

    override fun getMessage(index: Int): ChatMessage? {
        return messages.getOrNull(index)
    }

    /**
     * True once a human agent has sent a message in this chat.
     */
    override fun isHumanAgentAvailable(): Boolean = humanAgentMessageCount > 0

    /**
     * Only the list is emptied; the counters, endedMessageSent and isChatClosed keep their values.
     */
    override fun clear() {
        messages.clear()
        changeListener?.refresh()
    }

    fun postChatHistory(chatHistoryMessages: ArrayList<ChatMessage>) {
        MainLooper.post {
            messages += chatHistoryMessages
            messages.sort()
            // The listener is told the history size as prepended rows, which fits the display only
            // if the history sorts ahead of every message already held.
            changeListener?.prependItems(chatHistoryMessages.size)
        }
    }

    fun postMessage(chatMessage: ChatMessage, resent: Boolean) {
        MainLooper.post({
            // The failed-transfer message itself is never stored. It only removes the newest
            // TransferStartedMessage, if there is one.
            if (chatMessage is TransferFailedMessage) {
                // Remove TransferStartedMessage.
                for (i in messages.indices.reversed()) {
                    val message = messages[i]
                    if (message is TransferStartedMessage) {
                        messages.removeAt(i)
                        break
                    }
                }
            } else if (chatMessage is ChatEndedMessage) {
                // A resent ended message is ignored even when no ended message has been added yet.
                if (!endedMessageSent && !resent) {
                    addMessage(chatMessage)
                    endedMessageSent = true
                }
            } else if (chatMessage is HumanAgentChatMessage) {
                addMessage(chatMessage)
                ++humanAgentMessageCount
            } else if (chatMessage.localId != 0) {
                // check local id of the chat message equals
                var originalMessage: ChatMessage? = null
                // A non-zero localId marks a message created on this device, and the newest stored
                // message with the same localId is treated as its local copy.
                for (i in messages.indices.reversed()) {
                    val message = messages[i]
                    if (message.localId == chatMessage.localId) {
                        originalMessage = message
                        break
                    }
                }
                if (originalMessage != null
                    && originalMessage.localId != 0
                ) {
                    // For example, a local copy with localId 7 in Sending state takes the incoming
                    // status and timestamp, plus messageIndex when that is non-null. Its
                    // localTimestamp is cleared, and the list is re-sorted because the timestamp
                    // changed.
                    if (originalMessage.messageStatus == ChatMessageStatus.Sending) {
                        originalMessage.messageStatus = chatMessage.messageStatus
                        // If the messageIndex exists, make the original message index updated.
                        if (chatMessage.messageIndex != null) {
                            originalMessage.messageIndex = chatMessage.messageIndex
                        }
                        originalMessage.timestamp = chatMessage.timestamp
                        originalMessage.localTimestamp = null
                        messages.sort()
                        Logger.verbose("Updated original chat message status: %d %s",
                            originalMessage.localId, originalMessage.messageStatus)
                    } else if (originalMessage.messageStatus == ChatMessageStatus.Resent
                        || originalMessage.messageStatus == ChatMessageStatus.Failed
                    ) {
                        // Remove the message before addMessage that does not allow a message
                        // with duplicated messageSubIndex to be added.
                        messages.remove(originalMessage)
                        // pushed to array
                        addMessage(chatMessage)
                    } else {
                        // For a copy in any other state, an incoming message with no
                        // localTimestamp but with a messageIndex is taken as the server's copy,
                        // and only its index and timestamp are copied over. Any other incoming
                        // message is ignored.
                        if (chatMessage.localTimestamp == null && chatMessage.messageIndex != null) {
                            // append messageIndex already message in array
                            originalMessage.messageIndex = chatMessage.messageIndex
                            originalMessage.timestamp = chatMessage.timestamp
                            originalMessage.localTimestamp = null
                            messages.sort()
                        } else {
                            // ignore because message already sent
                            Logger.debug("Ignore message because already sent: %d",
                                originalMessage.localId)
                        }
                    }
                } else {
                    // No stored copy has this localId, so the message is added as new and counted.
                    addMessage(chatMessage)
                    if (chatMessage is EndUserChatMessage) {
                        ++endUserMessageCount
                    } else if (chatMessage is HumanAgentChatMessage) {
                        ++humanAgentMessageCount
                    }
                }

                // After the user sends a message, quick reply buttons should be hidden.
                if (chatMessage is EndUserChatMessage) {
                    // Quick replies are hidden only on this localId path, so an end-user message
                    // with localId 0 leaves them visible.
                    messages.filterIsInstance<VirtualAgentQuickReplyChatMessage>()
                        .forEach { message ->
                            message.quickReplyButtonsVisible = false
                        }
                }
            } else {
                // A localId of 0 leaves nothing to reconcile, so the message is simply added.
                addMessage(chatMessage)
                if (chatMessage is EndUserChatMessage) {
                    ++endUserMessageCount
                }
            }

            if (changeListener != null) {
                changeListener?.refresh()
            }
        })
    }

    /**
     * Searches from the newest message and matches on the media file's localId. A file without a
     * localId never matches, and null is returned when nothing matches.
     */
    fun findMediaMessage(localMediaId: Int): MediaChatMessage? {
        for (i in messages.indices.reversed()) {
            val message = messages[i]
            if (message is MediaChatMessage) {
                val mediaId = message.mediaFile.localId
                if (mediaId != null && mediaId == localMediaId) {
                    return message
                }
            }
        }
        return null
    }
}
