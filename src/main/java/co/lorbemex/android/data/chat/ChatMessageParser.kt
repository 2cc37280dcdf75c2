/*
 * Turns the content of incoming chat messages into message objects, choosing the kind of message
 * from the content type and from whether the sender is the end user, a virtual agent or a human
 * agent. Most types are built at once and returned as a list, where null entries mean a part could
 * not be built. Human-agent photos, videos and documents are fetched through
 * chatManager.fetchMediaContent instead. RequestMediaFileCallback finishes each fetch, and its
 * handlers build the messages, push them to chatStatusListener and may merge grouped photos or
 * videos into the last such message in chatMessageManager. Photo and video counters shared with
 * that callback decide when a group is complete. Notification events also change transfer state,
 * the chat id and the task flag in chatManager, and they fire the check-in callback.
 */
package co.lorbemex.android.data.chat

import android.content.Context
import co.lorbemex.android.R
import co.lorbemex.android.app.chat.ChatMediaUtil
import co.lorbemex.android.app.chat.TransferState
import co.lorbemex.android.clean.entity.enduser.EndUser
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.commons.domain.agent.Agent
import co.lorbemex.android.commons.domain.agent.VirtualAgent
import co.lorbemex.android.commons.domain.chat.message.ChatButtonMessage
import co.lorbemex.android.commons.domain.chat.message.ChatDismissedChatMessage
import co.lorbemex.android.commons.domain.chat.message.ChatEndedMessage
import co.lorbemex.android.commons.domain.chat.message.ChatMessageContent
import co.lorbemex.android.commons.domain.chat.message.ContentCardChatMessage
import co.lorbemex.android.commons.domain.chat.message.DeflectToEDLButton
import co.lorbemex.android.commons.domain.chat.message.DeflectToEmailButton
import co.lorbemex.android.commons.domain.chat.message.DeflectToVirtualAgentButton
import co.lorbemex.android.commons.domain.chat.message.EndUserChatMessage
import co.lorbemex.android.commons.domain.chat.message.EndUserDocumentChatMessage
import co.lorbemex.android.commons.domain.chat.message.EndUserPhotoChatMessage
import co.lorbemex.android.commons.domain.chat.message.FormCompleteEventChatMessage
import co.lorbemex.android.commons.domain.chat.message.GreetingChatMessage
import co.lorbemex.android.commons.domain.chat.message.HumanAgentChatMessage
import co.lorbemex.android.commons.domain.chat.message.HumanAgentDocumentChatMessage
import co.lorbemex.android.commons.domain.chat.message.HumanAgentPhotoChatMessage
import co.lorbemex.android.commons.domain.chat.message.HumanAgentVideoChatMessage
import co.lorbemex.android.commons.domain.chat.message.NotificationMessage
import co.lorbemex.android.commons.domain.chat.message.QuickReplyButton
import co.lorbemex.android.commons.domain.chat.message.TransferFailedMessage
import co.lorbemex.android.commons.domain.chat.message.TransferStartedMessage
import co.lorbemex.android.commons.domain.chat.message.VideoChatMessage
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentChatMessage
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentDocumentChatMessage
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentPhotoChatMessage
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentQuickReplyButtonsChatMessage
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentQuickReplyListChatMessage
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentVideoChatMessage
import co.lorbemex.android.commons.domain.chat.message.WebFormChatMessage
import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage
import co.lorbemex.android.commons.libs.uson.Serializer
import co.lorbemex.android.commons.libs.uson.Uson
import co.lorbemex.android.data.UjetContext
import co.lorbemex.android.data.model.UserData
import co.lorbemex.android.data.repository.ChatLocalIdGenerator
import co.lorbemex.android.data.repository.UploadRepository
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.service.chat.ChatManager
import co.lorbemex.android.service.chat.ChatMessageManager
import co.lorbemex.android.service.chat.checkin.CheckInSignal
import co.lorbemex.android.service.common.AgentManager
import java.io.File
import java.util.Date

/**
 * Holds state that lasts across calls to parseMessageContent: the media counters, the transfer
 * state and endUser live in fields, so a result can depend on what this instance parsed before.
 * checkInCallback may be null, in which case check-in notifications produce neither a signal nor a
 * message.
 */
internal class ChatMessageParser(private val context: Context, serializer: Uson, private val chatMessageManager: ChatMessageManager, private val uploadRepository: UploadRepository, private val ujetContext: UjetContext, private val agentManager: AgentManager, private val chatManager: ChatManager, private val chatLocalIdGenerator: ChatLocalIdGenerator, private val checkInCallback: ((CheckInSignal) -> Unit)?) {

    private val serializer: Serializer = serializer

    /**
     * Read only when a chatEnded notification is parsed, where it is passed into ChatEndedMessage.
     */
    var isVirtualAgentEnabled: Boolean = false

    /**
     * The failed counters are advanced by RequestMediaFileCallback on every finished fetch, error
     * or response. allMediaRequestsDone compares them against photoCount and videoCount, which
     * requestMediaFile raises when a fetch starts.
     */
    var failedPhotoCount = 0
    /**
     * Never lowered in this file, so photoCount plus videoCount counts every photo and video fetch
     * this instance has started. The handlers treat a sum above 1 as the multi-media case.
     */
    var photoCount = 0
    var failedVideoCount = 0
    var videoCount = 0
    /**
     * Set to TRANSFER_STARTED, TRANSFER_FINISHED or COLD_TRANSFER_INITIATED by notification
     * events. The only read is the memberLeft check, which turns a started transfer into a cold
     * transfer once no agents remain.
     */
    private var transferState = TransferState.NONE
    /**
     * Its name replaces the end-user placeholders in greeting templates; while it is null, the
     * text "Customer" is used.
     */
    var endUser: EndUser? = null
    var lastMessageIndex = -1
    var lastMessageId = -1L

    /**
     * Example: three photo fetches started and two answered gives photoCount 3 and
     * failedPhotoCount 2, so the result is false until the third answers. Any type other than
     * "photo" or "video", including null, always gives false, so messages built with this flag for
     * such types get isVisible false.
     */
    fun allMediaRequestsDone(type: String?): Boolean = when (type) {
        "photo" -> photoCount == failedPhotoCount
        "video" -> videoCount == failedVideoCount
        else -> false
    }

    /**
     * Picks a MediaFile.Type from the server type and refines documents and audio by the text
     * after the last dot of fileName, matched exactly. "report.v2.pdf" gives "pdf" and PDF, while
     * a name with no dot gives an empty extension and Generic. Unlisted types are tried as enum
     * constant names, so "Photo" matches Photo, and a type with no matching constant falls back to
     * Generic instead of throwing.
     */
    fun resolveMediaType(type: String?, fileName: String): MediaFile.Type {
        val ext = fileName.substringAfterLast('.', "")
        return when (type) {
            "document" -> when (ext) {
                "doc", "docx" -> MediaFile.Type.Doc
                "xls", "xlsx" -> MediaFile.Type.Excel
                "ppt", "pptx" -> MediaFile.Type.PPT
                "txt" -> MediaFile.Type.TXT
                "csv" -> MediaFile.Type.CSV
                "pdf" -> MediaFile.Type.PDF
                else -> MediaFile.Type.Generic
            }
            "audio" -> when (ext) {
                "mp3", "m4a", "wav", "weba" -> MediaFile.Type.Audio
                else -> MediaFile.Type.Generic
            }
            "photo" -> MediaFile.Type.Photo
            "video" -> MediaFile.Type.Video
            null -> MediaFile.Type.Generic
            else -> try {
                MediaFile.Type.valueOf(type)
            } catch (e: IllegalArgumentException) {
                MediaFile.Type.Generic
            }
        }
    }

    /**
     * Returns null when the type is missing or unknown or when a required part is absent. Within a
     * type, the sender picks the branch: an identity equal to endUserIdentity means the end user
     * sent it, one containing "virtual_agent" means the virtual agent, and anything else a human
     * agent. Human-agent media is not finished here; those helpers return only what their fetch
     * callback has already delivered, possibly null. A returned list may hold null entries where
     * an optional part could not be built.
     */
    fun parseMessageContent(sid: String, content: ChatMessageContent, senderIdentity: String, date: Date, id: Long, endUserIdentity: String?, data: UserData?): List<ChatMessage?>? {
        val type = content.type ?: return null
        return when (type) {
            "noti" -> parseNotification(sid, date, senderIdentity, content, id, data)
            "photo", "image" -> {
                // End-user photos are rebuilt from the local upload record and keep
                // content.localId. If no upload matches mediaId, the whole result is null rather
                // than a list.
                if (endUserIdentity == senderIdentity) {
                    val file = uploadRepository.findByMediaId(content.mediaId) ?: return null
                    listOf(EndUserPhotoChatMessage.createSent(content.localId, sid, date, file, id))
                } else {
                    if (senderIdentity.contains("virtual_agent")) {
                        // Virtual Agent
                        val image = content.image ?: return null
                        // Agent fields come from data when it is present, falling back field by
                        // field: the id to sid.toInt(), which throws NumberFormatException for a
                        // non-numeric sid, and the name and avatar to empty strings. With no data,
                        // the communication's virtualAgent is used, which may itself be null. The
                        // other virtual-agent branches below resolve the agent the same way.
                        val agent = data?.let {
                            VirtualAgent(it.id ?: sid.toInt(), it.name ?: "", it.avatarUrl ?: "")
                        } ?: chatManager.communication?.virtualAgent

                        // This is a remote file with id 0 and status Uploaded that points straight
                        // at the image url. No fetch is made and no counter moves for
                        // virtual-agent photos.
                        val file = MediaFile.createRemote(
                            0,
                            MediaFile.Type.Photo,
                            MediaFile.Status.Uploaded,
                            image.getFileName(),
                            image.url)

                        // listOfNotNull drops the caption message when its text is empty, so the
                        // result has one or two entries. Each message takes its own fresh id from
                        // chatLocalIdGenerator.
                        val textMessage = VirtualAgentChatMessage(chatLocalIdGenerator.getChatLocalId(), sid, date, content.title, agent, id)
                        listOfNotNull(
                            textMessage.takeIf { it.message.isNotEmpty() },
                            VirtualAgentPhotoChatMessage.createSent(chatLocalIdGenerator.getChatLocalId(), sid, date, file, agent, id))
                    } else {
                        parsePhotoMessage(sid, date, senderIdentity, content, id, data)
                    }
                }
            }
            "video" -> {
                if (endUserIdentity == senderIdentity) {
                    // As with photos, a missing upload record makes the whole result null.
                    val file = uploadRepository.findByMediaId(content.mediaId) ?: return null
                    listOf(VideoChatMessage.createSent(content.localId, sid, date, file, id))
                } else {
                    if (senderIdentity.contains("virtual_agent")) {
                        // Virtual Agent
                        val video = content.video ?: return null
                        val file = MediaFile.createRemote(
                            0,
                            MediaFile.Type.Video,
                            MediaFile.Status.Uploaded,
                            video.getFileName(),
                            video.url
                        )

                        val agent = data?.let {
                            VirtualAgent(it.id ?: sid.toInt(), it.name ?: "", it.avatarUrl ?: "")
                        } ?: chatManager.communication?.virtualAgent

                        // Unlike the photo branch, the caption message is always included here,
                        // even when content.title is empty.
                        listOf(
                            VirtualAgentChatMessage(chatLocalIdGenerator.getChatLocalId(), sid, date, content.title, agent, id),
                            VirtualAgentVideoChatMessage.createSent(sid, date, file, agent, id))
                    } else {
                        parseVideoMessage(sid, date, senderIdentity, content, id, data)
                    }
                }
            }
            "document", "audio" -> {
                // file is null when there is no document or its fileType is null. return@let
                // leaves only the let block, not parseMessageContent.
                val file = content.document?.let {
                    MediaFile.createRemote(
                        content.localId,
                        it.fileType ?: return@let null,
                        MediaFile.Status.Uploaded,
                        it.getFileName(),
                        it.url)
                }
                if (endUserIdentity == senderIdentity) {
                    // With no file, this yields a one-element list holding null, not null itself.
                    listOf(file?.let { EndUserDocumentChatMessage.createSent(content.localId, sid, date, it, id) })
                } else {
                    if (senderIdentity.contains("virtual_agent")) {
                        // Virtual Agent
                        val agent = data?.let {
                            VirtualAgent(it.id ?: sid.toInt(), it.name ?: "", it.avatarUrl ?: "")
                        } ?: chatManager.communication?.virtualAgent

                        // Both messages here reuse content.localId instead of fresh generator ids,
                        // and the document entry may be null.
                        val textMessage = VirtualAgentChatMessage(content.localId, sid, date, content.title, agent, id)
                        val documentMessage = file?.let { VirtualAgentDocumentChatMessage.createSent(content.localId, sid, date, it, agent, id) }
                        listOf(textMessage, documentMessage)

                    } else {
                        parseDocumentMessage(sid, date, senderIdentity, content, id, data)
                    }
                }
            }
            "text", "markdown" ->

                    if (endUserIdentity == senderIdentity) {
                        listOf(EndUserChatMessage.createSent(content.localId, sid, date, content.content, id))
                    } else {
                        if (senderIdentity.contains("virtual_agent")) {
                            // Virtual Agent.
                            val agent = data?.let {
                                VirtualAgent(it.id ?: sid.toInt(), it.name ?: "", it.avatarUrl ?: "")
                            } ?: chatManager.communication?.virtualAgent

                            // isMarkDownSupported is true only for the "markdown" type and false
                            // for "text".
                            listOf(VirtualAgentChatMessage(
                                chatLocalIdGenerator.getChatLocalId(),
                                sid, date, content.content, agent,
                                id, isMarkDownSupported = content.type == "markdown"
                            ))

                        } else {
                            // Human Agent
                            val agent = data?.let {
                                // Human agents take a nullable name and avatar straight from data.
                                // Without data, the agent that agentManager holds for
                                // senderIdentity is used.
                                Agent(it.id ?: sid.toInt(), it.name, it.avatarUrl)
                            } ?: agentManager.getAgent(senderIdentity)
                            // Sub index 0 here; the media handlers assign 1 for photos, 2 for
                            // videos and 3 for documents.
                            listOf(HumanAgentChatMessage(
                                chatLocalIdGenerator.getChatLocalId(),
                                sid, date, content.content, agent,
                                id,
                                content.groupMessageId,
                                isMarkDownSupported = content.type == "markdown"
                            ).apply { assignSubIndex(0) }) // Update sub index
                        }
                    }
            "inline_button" -> {
                // Each button is cast to ChatButtonMessage, so a button of another class throws
                // ClassCastException. Buttons for which the converter returns null are dropped,
                // and a missing button list makes the whole result null.
                val quickReplyButtons = content.buttons?.mapNotNull {
                    QuickReplyButton.fromChatButtonMessage(it as ChatButtonMessage)
                } ?: return null
                val agent = data?.let {
                    VirtualAgent(it.id ?: sid.toInt(), it.name ?: "", it.avatarUrl ?: "")
                } ?: chatManager.communication?.virtualAgent
                // inline_button gives a quick-reply list message and sticky_button below gives a
                // quick-reply buttons message. Both are attributed to a virtual agent whatever the
                // sender is.
                listOf(VirtualAgentQuickReplyListChatMessage(chatLocalIdGenerator.getChatLocalId(), sid, date, content.title, quickReplyButtons, agent, id))
            }
            "content_card" -> {
                val cards = content.cards ?: return null
                // A null card list and an empty one both yield null.
                if (cards.isEmpty()) {
                    return null
                }
                listOf(ContentCardChatMessage.createSent(content.localId, sid, date, cards, content.memberIdentity, id))
            }
            "sticky_button" -> {
                val quickReplyButtons = content.buttons?.mapNotNull {
                    QuickReplyButton.fromChatButtonMessage(it as ChatButtonMessage)
                } ?: return null
                val agent = data?.let {
                    VirtualAgent(it.id ?: sid.toInt(), it.name ?: "", it.avatarUrl ?: "")
                } ?: chatManager.communication?.virtualAgent
                listOf(VirtualAgentQuickReplyButtonsChatMessage(chatLocalIdGenerator.getChatLocalId(), sid, date, content.title, quickReplyButtons, agent, id))
            }
            "form" -> {
                val form = content.form ?: return null
                val formId = content.localId
                // The signature is copied onto the form object before the message is built, and
                // content.localId serves as the form message id.
                form.signature = content.signature
                listOf(WebFormChatMessage.createSent(formId, sid, date, form, content.memberIdentity, id))
            }
            "form_complete" -> {
                // Every field is read null-safely from content.data, so a missing data block still
                // yields a pending event whose fields are null.
                listOf(FormCompleteEventChatMessage.createPending(
                    content.signature,
                    content.data?.status,
                    content.data?.smartActionId,
                    content.data?.details?.errorCode,
                    content.data?.details?.message,
                    content.data?.timestamp,
                    content.localId,
                    date))
            }
            "text_template", "markdown_template" -> parseGreeting(sid, content, senderIdentity, date, id, endUserIdentity, type)
            else -> null
        }
    }

    /**
     * Maps one notification event to at most one message. It returns a list of exactly one
     * element, which may be null, except on the deflection paths that return an empty list. Some
     * events act on state instead of, or as well as, building a message: transfer state, agent
     * removal, the chat id update, the task flag and the check-in callback.
     */
    private fun parseNotification(sid: String, date: Date, senderIdentity: String, content: ChatMessageContent, id: Long, data: UserData?): List<ChatMessage?> {
        var message: ChatMessage? = null
        // A null event leaves message null, so the result is a list holding only null.
        content.event?.let { event ->
            message = when (event) {
                "chatEnded" -> {
                    // Timeout and normal endings pick different strings, and content.timeout is
                    // also passed into the message.
                    val string = context.getString(if (content.timeout) {
                        R.string.ujet_chat_footer_view_message_timeout
                    } else {
                        R.string.ujet_chat_notification_ended
                    })
                    ChatEndedMessage(chatLocalIdGenerator.getChatLocalId(), sid, date, content.timeout, string, id, isVirtualAgentEnabled)
                }
                "chatDismissed" -> ChatDismissedChatMessage(chatLocalIdGenerator.getChatLocalId(), sid, date, id, content.status)
                "memberLeft" -> {
                    val memberId = content.memberIdentity
                    // The member is removed first, so the check below sees only the agents that
                    // remain after this one leaves. A member leaving during a started transfer
                    // with nobody left marks a cold transfer.
                    agentManager.removeAgent(memberId)
                    if (transferState == TransferState.TRANSFER_STARTED
                            && agentManager.getAllAgents().isEmpty()) {
                        transferState = TransferState.COLD_TRANSFER_INITIATED
                    }
                    // format puts the member name into the placeholder of the resource string.
                    val notificationString = context.getString(
                            R.string.ujet_chat_notification_agent_left).format(content.memberName)
                    NotificationMessage(chatLocalIdGenerator.getChatLocalId(), sid, date, notificationString, content.memberIdentity, id)
                }
                "cobrowseRequestedFromAgent" -> {
                    val notificationString = context.getString(
                            R.string.ujet_chat_notification_cobrowse_session_request_received).format(
                            content.agent?.name)
                    NotificationMessage(chatLocalIdGenerator.getChatLocalId(), sid, date, notificationString, content.memberIdentity, id)
                }
                "cobrowseRequestedFromEndUser" -> NotificationMessage(chatLocalIdGenerator.getChatLocalId(), sid, date, context.getString(R.string.ujet_chat_notification_cobrowse_session_request_sent), content.memberIdentity, id)
                "cobrowseStarted" -> NotificationMessage(chatLocalIdGenerator.getChatLocalId(), sid, date,
                    context.getString(R.string.ujet_chat_notification_cobrowse_session_started),
                    content.memberIdentity, id)
                "cobrowseFailed" -> NotificationMessage(chatLocalIdGenerator.getChatLocalId(), sid, date,
                    context.getString(R.string.ujet_chat_notification_cobrowse_session_failed),
                    content.memberIdentity, id)
                "cobrowseEnded" -> NotificationMessage(chatLocalIdGenerator.getChatLocalId(), sid, date,
                    context.getString(R.string.ujet_chat_notification_cobrowse_session_ended),
                    content.memberIdentity, id)
                "screenshotRequested" -> NotificationMessage(chatLocalIdGenerator.getChatLocalId(), sid, date,
                    context.getString(R.string.ujet_chat_notification_screenshot_requested),
                    content.memberIdentity, id)
                "photoRequested" -> NotificationMessage(chatLocalIdGenerator.getChatLocalId(), sid, date,
                    context.getString(R.string.ujet_chat_notification_photo_requested),
                    content.memberIdentity, id)
                "videoRequested" -> NotificationMessage(chatLocalIdGenerator.getChatLocalId(), sid, date,
                    context.getString(R.string.ujet_chat_notification_video_requested),
                    content.memberIdentity, id)
                "custom" -> {
                    // The text comes from the content itself and is marked as markdown. An empty
                    // text is dropped later by the final filter.
                    NotificationMessage(chatLocalIdGenerator.getChatLocalId(), sid, date,
                        content.content, content.memberIdentity, id, isMarkDownSupported = true)
                }
                "formCompleted" -> {
                    NotificationMessage(chatLocalIdGenerator.getChatLocalId(), sid, date,
                        context.getString(R.string.ujet_chat_form_submit_success_message).format(content.formTitle ?: ""),
                        content.memberIdentity, id)
                }
                "verificationRequested" -> {
                    NotificationMessage(chatLocalIdGenerator.getChatLocalId(), sid, date,
                        context.getString(R.string.ujet_chat_notification_verification),
                        content.memberIdentity, id)
                }
                "chatEndedWithPostSession" -> {
                    NotificationMessage(chatLocalIdGenerator.getChatLocalId(), sid, date,
                        context.getString(R.string.ujet_chat_notification_ended),
                        content.memberIdentity, id)
                }
                "transferStarted" -> {
                    // Recorded so that a later memberLeft with no remaining agents can mark a cold
                    // transfer.
                    transferState = TransferState.TRANSFER_STARTED
                    TransferStartedMessage(chatLocalIdGenerator.getChatLocalId(), sid, date,
                        context.getString(R.string.ujet_chat_notification_transfer_start).format(content.agent?.displayName), id)
                }
                "transferFailed" -> {
                    transferState = TransferState.TRANSFER_FINISHED
                    TransferFailedMessage(chatLocalIdGenerator.getChatLocalId(), date, sid, id)
                }
                "transferAccepted", "escalationAccepted" -> {
                    transferState = TransferState.TRANSFER_FINISHED
                    // The human target is preferred over the virtual-agent target for the joined
                    // text.
                    val agent = content.toAgent ?: content.toVirtualAgent
                    val string = context.getString(R.string.ujet_chat_notification_agent_joined).format(agent?.displayName)
                    // Points the chat at communication.lastChatId on the same channel, but only
                    // when a communication exists.
                    chatManager.communication?.let { communication ->
                        chatManager.updateChatId(communication.lastChatId, chatManager.communication?.channelId)
                    }
                    NotificationMessage(chatLocalIdGenerator.getChatLocalId(), sid, date, string, content.memberIdentity, id)
                }
                "checkInRequired" -> {
                    // Check-in events produce no chat message. They only signal checkInCallback,
                    // and nothing happens when it is null.
                    Logger.d("[CheckIn] noti checkInRequired reason=%s", content.reason)
                    checkInCallback?.invoke(CheckInSignal.Required(content.reason))
                    null
                }
                "checkInTimedOut" -> {
                    Logger.d("[CheckIn] noti checkInTimedOut")
                    checkInCallback?.invoke(CheckInSignal.TimedOut)
                    null
                }
                "taskVaStarted" -> {
                    // The task flag on chatManager is set before the text is formatted with the
                    // agent name and the task name.
                    chatManager.setTaskVaActive(true)
                    val string = context.getString(R.string.ujet_chat_task_va_started, content.agent?.name, content.name)
                    NotificationMessage(chatLocalIdGenerator.getChatLocalId(), sid, date, string, content.memberIdentity, id)
                }
                "taskVaFinished" -> {
                    chatManager.setTaskVaActive(false)
                    val taskName = content.name
                    val agentName = content.agent?.name
                    val reason = content.reason
                    // Maps the reason to a string resource; "interrupted" and "cancelled" share
                    // one text, and an unknown or null reason produces no message. Example: reason
                    // "failed" gives the failed text, formatted with taskName and then agentName.
                    if (reason != null) {
                        val resId = when (reason) {
                            "interrupted", "cancelled" -> R.string.ujet_chat_task_va_interrupted
                            "failed" -> R.string.ujet_chat_task_va_failed
                            "finished" -> R.string.ujet_chat_task_va_finished
                            "dismissed" -> R.string.ujet_chat_task_va_dismissed
                            else -> null
                        }
                        resId?.let {
                            NotificationMessage(chatLocalIdGenerator.getChatLocalId(), sid, date, context.getString(resId, taskName, agentName), content.memberIdentity, id)
                        }
                    } else {
                        null
                    }
                }
                "escalationFailed" -> {
                    NotificationMessage(chatLocalIdGenerator.getChatLocalId(), sid, date,
                        context.getString(R.string.ujet_chat_notification_va_escalation_failed), content.memberIdentity, id)
                }
                "escalationStarted" -> {
                    val reason = content.escalationReason
                    // Only the listed reasons produce a message: payload_failure has its own text
                    // and the other five share the generic escalation text. An unlisted or null
                    // reason produces nothing.
                    if (reason != null) {
                        // only "payload_failure" requires special rendering
                        val resId = when (reason) {
                            "payload_failure" -> R.string.ujet_chat_va_payload_failure
                            "by_virtual_agent", "unknown", "could_not_resume", "by_end_user_ask", "by_end_user_message" -> R.string.ujet_chat_notification_va_escalation
                            else -> null
                        }
                        resId?.let {
                            NotificationMessage(chatLocalIdGenerator.getChatLocalId(), sid, date, context.getString(resId), content.memberIdentity, id)
                        }
                    } else {
                        null
                    }
                }
                "escalationDeflected" -> {
                    // Only after hours and over capacity deflections are rendered
                    val deflectionType = content.deflection?.type
                    // Other deflection types, and a null deflection, produce no message.
                    if (deflectionType == "after_hours" || deflectionType == "over_capacity") {
                        // Only a virtual-agent sender with an escalationId gets the deflection
                        // message; anything else is logged and produces no message.
                        if (senderIdentity.contains("virtual_agent") && content.escalationId != null) {
                            val agent = data?.let {
                                VirtualAgent(it.id ?: sid.toInt(), it.name
                                        ?: "", it.avatarUrl ?: "")
                            } ?: chatManager.communication?.virtualAgent

                            // After hours with no options at all gets a plain virtual-agent
                            // message with no buttons.
                            if (content.deflection?.type == "after_hours" && content.deflection?.options == null) {
                                VirtualAgentChatMessage(chatLocalIdGenerator.getChatLocalId(), sid,
                                    date,
                                    context.getString(R.string.ujet_chat_va_payload_failure_no_deflection),
                                    agent, id)
                            } else {
                                var deflectToEmailButton: QuickReplyButton? = null
                                var deflectToEDLButtons: MutableList<QuickReplyButton> = mutableListOf()
                                var deflectToVAButton: QuickReplyButton? = null
                                var notificationString: String
                                // The email button is added only when options.email is exactly
                                // true. The early returns below leave parseNotification with an
                                // empty list, not a list holding null.
                                if (content.deflection?.options?.email == true) {
                                    val buttonTitle = context.getString(R.string.ujet_chat_va_continue_email)
                                    val deflectionType = content.deflection?.type ?: return emptyList()
                                    val menuPath = chatManager.communication?.menuPath

                                    val escalationId =
                                            content.escalationId ?: return emptyList()

                                    deflectToEmailButton = DeflectToEmailButton(buttonTitle, deflectionType, menuPath, escalationId)
                                }

                                // External deflection links apply only when enabled is exactly
                                // true. Each rendered setting that lacks a displayName or url is
                                // skipped, and the rest become buttons in their given order.
                                content.deflection?.options?.externalDeflectionLink?.takeIf { it.enabled == true }?.let { deflectionLink ->
                                    deflectionLink.deflectionLinkRendered?.forEach { edlSetting ->
                                        val title = edlSetting.displayName ?: return@forEach
                                        val type = content.deflection?.type ?: return@forEach
                                        val url = edlSetting.url ?: return@forEach
                                        deflectToEDLButtons.add(DeflectToEDLButton(title, type, url))
                                    }
                                }

                                val buttonTitle = context.getString(R.string.ujet_chat_va_continue_va)
                                // Without an escalationId the whole call returns an empty list;
                                // otherwise the continue-with-virtual-agent button is always made.
                                content.escalationId?.let { escalationId ->
                                    deflectToVAButton = DeflectToVirtualAgentButton(buttonTitle, escalationId)
                                } ?: return emptyList()

                                // The text depends on the deflection type and on whether the
                                // escalation reason was a payload failure.
                                notificationString = if (deflectionType == "after_hours") {
                                    if (content.escalationReason == "payload_failure") {
                                        context.getString(R.string.ujet_chat_va_payload_failure_after_hours)
                                    } else {
                                        context.getString(R.string.ujet_chat_va_after_hours_deflect)
                                    }
                                } else {
                                    // The estimate is divided by 60 with integer division and
                                    // raised to at least 1. Examples: 150 gives 2, 59 gives 0 and
                                    // then 1, and a missing estimate gives 1.
                                    val waitTimeMinutes = ((content.deflection?.waitEstimation ?: 0) / 60).coerceAtLeast(1)
                                    if (content.escalationReason == "payload_failure") {
                                        context.getString(R.string.ujet_chat_va_payload_failure_overcap).format(waitTimeMinutes)
                                    } else {
                                        context.getString(R.string.ujet_chat_va_overcap_deflect).format(waitTimeMinutes)
                                    }
                                }

                                // Button order is fixed: email first, then the external links, and
                                // the continue-with-virtual-agent button last.
                                val buttons = mutableListOf<QuickReplyButton>()
                                deflectToEmailButton?.let {
                                    buttons.add(it)
                                }
                                deflectToEDLButtons.map {
                                    buttons.add(it)
                                }
                                deflectToVAButton?.let {
                                    buttons.add(it)
                                }

                                VirtualAgentQuickReplyListChatMessage(chatLocalIdGenerator.getChatLocalId(), sid,
                                    date, notificationString, buttons, agent, id)
                            }
                        } else {
                            Logger.w("escalationDeflected not handled: $content")
                            null
                        }
                    } else {
                        null
                    }
                }
                else -> null
            }
        }
        // A NotificationMessage survives only when its text is non-empty and
        // vaToVaSystemMessageVisibility is exactly true; otherwise it becomes null. Any other
        // message kind passes unchanged. So when that flag is null or false, an event such as
        // memberLeft still runs its side effects but yields only null.
        return listOf(message?.let {
            when (it) {
                is NotificationMessage -> {
                    if (it.message.isNotEmpty() && content.vaToVaSystemMessageVisibility == true) {
                        it
                    } else {
                        null
                    }
                }
                else -> it
            }
        })
    }

    /**
     * Builds one greeting from a template. type decides the markdown flag, and the sender decides
     * the label.
     */
    private fun parseGreeting(sid: String, content: ChatMessageContent, senderIdentity: String, date: Date, id: Long, endUserIdentity: String?, type: String): List<ChatMessage> {

        val senderName = endUser?.name ?: "Customer"

        var messageContent = content.content
        // When the custom data holds greeting_override under external_chat_transfer, its
        // toString() value replaces the template text entirely.
        ujetContext.customData?.getData()?.get("external_chat_transfer")?.get("greeting_override")?.toString()?.let {
            messageContent = it
        }

        // Both placeholder spellings are replaced with senderName. For example, "Hi {{END_USER}}"
        // with no endUser becomes "Hi Customer".
        endUserPlaceholders.forEach { placeholder ->
            while (messageContent.contains(placeholder)) {
                messageContent = messageContent.replace(placeholder, senderName)
            }
        }

        // The label stays empty for the end user's own greeting; otherwise it names the virtual or
        // human agent through a string resource.
        var senderLabel = ""
        if (endUserIdentity != senderIdentity) {
            senderLabel = context.getString(
                    if (senderIdentity.contains("virtual_agent")) {
                        R.string.ujet_chat_virtual_agent
                    } else {
                        R.string.ujet_chat_human_agent
                    })

        }

        return listOf(GreetingChatMessage(chatLocalIdGenerator.getChatLocalId(),
                sid, date, messageContent, id, senderLabel, type == "markdown_template"))
    }

    /**
     * chatMessageList is filled only if the fetch callback runs before requestMediaFile returns.
     * Otherwise this returns null, and the messages are delivered only through
     * chatStatusListener.onChatMessagesReceived in handleHumanPhotoFile. The document and video
     * variants behave the same way.
     */
    private fun parsePhotoMessage(sid: String, date: Date, senderIdentity: String, content: ChatMessageContent, id: Long, data: UserData?): List<ChatMessage>? {
        var chatMessageList: List<ChatMessage>? = null

        val mediaType = content.type

        // Passes content.type, which here is "photo" or "image"; requestMediaFile counts only
        // "photo".
        requestMediaFile(
            content.mediaId,
            mediaType,
            { cacheFile: File, fileName: String -> handleHumanPhotoFile(mediaType, content, data, senderIdentity, sid, date, id, { chatMessageList = it }, cacheFile, fileName) },
            { onPhotoMediaFailed(content) }
        )

        return chatMessageList
    }

    /**
     * Same pattern as parsePhotoMessage for documents and audio. These types are fetched but never
     * counted, and they are never grouped.
     */
    private fun parseDocumentMessage(sid: String, date: Date, senderIdentity: String, content: ChatMessageContent, id: Long, data: UserData?): List<ChatMessage>? {
        var chatMessageList: List<ChatMessage>? = null

        requestMediaFile(
            content.mediaId,
            content.type,
            { cacheFile: File, fileName: String -> handleHumanDocumentFile(content, data, senderIdentity, sid, date, id, { chatMessageList = it }, cacheFile, fileName) },
            { onDocumentMediaFailed(content) }
        )

        return chatMessageList
    }

    /**
     * The three failure handlers only log, so no message is built for a failed fetch.
     */
    private fun onPhotoMediaFailed(content: ChatMessageContent) {
        Logger.w("Failed to get media file content for media id: %d", content.mediaId)
    }

    private fun onVideoMediaFailed(content: ChatMessageContent) {
        Logger.w("Failed to get media file content for media id: %d", content.mediaId)
    }

    private fun onDocumentMediaFailed(content: ChatMessageContent) {
        Logger.w("Failed to get media file content for media id: %d", content.mediaId)
    }

    /**
     * Video counterpart of parsePhotoMessage, finished by handleHumanVideoFile.
     */
    private fun parseVideoMessage(sid: String, date: Date, senderIdentity: String, content: ChatMessageContent, id: Long, data: UserData?): List<ChatMessage>? {
        var chatMessageList: List<ChatMessage>? = null

        val mediaType = content.type

        requestMediaFile(
            content.mediaId,
            mediaType,
            { cacheFile: File, fileName: String -> handleHumanVideoFile(mediaType, content, data, senderIdentity, sid, date, id, { chatMessageList = it }, cacheFile, fileName) },
            { onVideoMediaFailed(content) }
        )

        return chatMessageList
    }

    /**
     * Builds a media file whose duration is measured from the cached download. It then either
     * merges the file into the newest grouped video message or creates a caption message and a
     * video message.
     */
    private fun handleHumanVideoFile(type: String?, content: ChatMessageContent, data: UserData?, senderIdentity: String, sid: String, timestamp: Date, id: Long, onSuccess: (List<ChatMessage>) -> Unit, cacheFile: File, fileName: String) {

        // Created with MediaFile.create and two null trailing arguments; duration and
        // cacheFilePath are then set from the downloaded cache file.
        val mediaFile = MediaFile.create(content.localId, resolveMediaType(type, fileName), MediaFile.Status.Uploaded, fileName, null, null).apply {
            duration = ChatMediaUtil.getVideoDuration(context, cacheFile)
            cacheFilePath = cacheFile.absolutePath
        }

        // Sums all photo and video fetches started so far by this parser, so a single video that
        // follows an earlier photo already counts as multi-media. Example: photoCount 1 and
        // videoCount 1 gives 2, which is more than 1.
        val hasMultipleMedia = photoCount + videoCount > 1

        if (hasMultipleMedia) {
            val groupId = content.groupMessageId

            // Only the latest video message can take the new file
            var currentMessageIndex = chatMessageManager.messages.lastIndex
            var mediaGroupedChatMessage: HumanAgentVideoChatMessage? = null
            // Walks back from the newest message and stops at the first
            // HumanAgentVideoChatMessage. That message is used only when its groupMessageId equals
            // this content's; otherwise a new message is created, even if an older video message
            // belongs to the group.
            while (currentMessageIndex >= 0) {
                val message = chatMessageManager.messages[currentMessageIndex--]
                if (message is HumanAgentVideoChatMessage) {
                    mediaGroupedChatMessage = message.takeIf { it.groupMessageId == groupId }
                    break
                }
            }

            // A matched message's list gets the new file and is assigned back to the message. With
            // no match, a fresh list is made and createChatMessage records that a new message is
            // needed.
            var mediaFiles = mediaGroupedChatMessage?.let { message -> message.mediaFiles }
            var createChatMessage = false
            if (mediaFiles == null) {
                mediaFiles = ArrayList()
                createChatMessage = true
            }
            mediaFiles.add(mediaFile)

            mediaGroupedChatMessage?.mediaFiles = mediaFiles
            mediaGroupedChatMessage?.apply {
                // Visibility is recomputed on each merge, so the grouped message gets isVisible
                // true once every started video fetch has answered.
                isVisible = allMediaRequestsDone(type)
            }

            if (createChatMessage) {
                val agent = data?.let {
                    Agent(it.id ?: sid.toInt(), it.name, it.avatarUrl)
                } ?: agentManager.getAgent(senderIdentity)

                val mediaChatMessage = ArrayList<MediaFile>().apply {
                    add(mediaFile)
                }
                // The caption uses content.title and is dropped when empty, so the list holds the
                // video alone, or the caption followed by the video.
                val textMessage = HumanAgentChatMessage(chatLocalIdGenerator.getChatLocalId(), sid, timestamp, content.title, agent, id, content.groupMessageId)
                val videoMessage = HumanAgentVideoChatMessage.createSent(chatLocalIdGenerator.getChatLocalId(), sid, timestamp, mediaChatMessage, agent, id, groupId, allMediaRequestsDone(type))
                videoMessage.assignSubIndex(2)
                val chatMessage = listOfNotNull(
                    textMessage.takeIf { it.message.isNotEmpty() },
                    videoMessage)
                // The list is handed back through onSuccess, which sets the caller's local result,
                // and is also pushed to chatStatusListener when one is set.
                onSuccess(chatMessage)
                chatManager.chatStatusListener?.onChatMessagesReceived(chatMessage)
            } else {
                // A merge changes an existing message rather than adding one, so only a refresh is
                // signalled.
                chatMessageManager.changeListener?.refresh()
            }
        } else {
            // Single-media path: a new message is always created, with visibility taken from
            // allMediaRequestsDone at this moment.
            val agent = data?.let {
                Agent(it.id ?: sid.toInt(), it.name, it.avatarUrl)
            } ?: agentManager.getAgent(senderIdentity)

            val mediaChatMessage = ArrayList<MediaFile>().apply {
                add(mediaFile)
            }
            val textMessage = HumanAgentChatMessage(chatLocalIdGenerator.getChatLocalId(), sid, timestamp, content.title, agent, id, content.groupMessageId)
            val videoMessage = HumanAgentVideoChatMessage.createSent(chatLocalIdGenerator.getChatLocalId(), sid, timestamp, mediaChatMessage, agent, id, content.groupMessageId, allMediaRequestsDone(type))
            videoMessage.assignSubIndex(2)
            val chatMessage = listOfNotNull(
                textMessage.takeIf { it.message.isNotEmpty() },
                videoMessage)
            onSuccess(chatMessage)
            chatManager.chatStatusListener?.onChatMessagesReceived(chatMessage)
        }
    }

    /**
     * Documents are never grouped. Each fetch produces its own caption and document message, both
     * reusing content.localId, with sub index 3.
     */
    private fun handleHumanDocumentFile(content: ChatMessageContent, data: UserData?, senderIdentity: String, sid: String, timestamp: Date, id: Long, onSuccess: (List<ChatMessage>?) -> Unit, cacheFile: File, fileName: String) {

        val mediaFile = MediaFile.createRemote(
                content.localId,
                resolveMediaType(content.type, fileName),
                MediaFile.Status.Uploaded,
                fileName).apply {
            cacheFilePath = cacheFile.absolutePath
        }

        val agent = data?.let {
            Agent(it.id ?: sid.toInt(), it.name, it.avatarUrl)
        } ?: agentManager.getAgent(senderIdentity)

        val textMessage = HumanAgentChatMessage(content.localId, sid, timestamp, content.title, agent, id, content.groupMessageId)
        val fileMessage = HumanAgentDocumentChatMessage.createSent(content.localId, sid, timestamp, mediaFile, agent, id, content.groupMessageId)
        fileMessage.assignSubIndex(3)
        val chatMessage = listOfNotNull(
            textMessage.takeIf { it.message.isNotEmpty() },
            fileMessage)
        onSuccess(chatMessage)
        chatManager.chatStatusListener?.onChatMessagesReceived(chatMessage)
    }

    /**
     * Photo counterpart of handleHumanVideoFile, with the same grouping rules but with no duration
     * and with sub index 1.
     */
    private fun handleHumanPhotoFile(type: String?, content: ChatMessageContent, data: UserData?, senderIdentity: String, sid: String, timestamp: Date, id: Long, onSuccess: (List<ChatMessage>) -> Unit, cacheFile: File, fileName: String) {

        val mediaFile = MediaFile.createRemote(content.localId, resolveMediaType(type, fileName), MediaFile.Status.Uploaded, fileName).apply {
            cacheFilePath = cacheFile.absolutePath
        }

        // Same cumulative test as for videos: a photo counts as multi-media once any two photo or
        // video fetches have started.
        val hasMultipleMedia = photoCount + videoCount > 1

        if (hasMultipleMedia) {
            val groupId = content.groupMessageId

            // Only the latest photo message can take the new file
            var currentMessageIndex = chatMessageManager.messages.lastIndex
            var mediaGroupedChatMessage: HumanAgentPhotoChatMessage? = null
            // Same backward search as for videos. The newest HumanAgentPhotoChatMessage ends the
            // search, and the file is merged into it only if its groupMessageId matches.
            while (currentMessageIndex >= 0) {
                val message = chatMessageManager.messages[currentMessageIndex--]
                if (message is HumanAgentPhotoChatMessage) {
                    mediaGroupedChatMessage = message.takeIf { it.groupMessageId == groupId }
                    break
                }
            }

            var mediaFiles = mediaGroupedChatMessage?.let { message -> message.mediaFiles }
            var createChatMessage = false
            if (mediaFiles == null) {
                mediaFiles = ArrayList()
                createChatMessage = true
            }
            mediaFiles.add(mediaFile)

            mediaGroupedChatMessage?.mediaFiles = mediaFiles
            mediaGroupedChatMessage?.apply {
                // The callback advances the failed counter before calling onSuccess, so when the
                // last started photo answers the counts are already equal and isVisible becomes
                // true. With three started and this being the second answer, it stays false.
                isVisible = allMediaRequestsDone(type)
            }

            if (createChatMessage) {

                val agent = data?.let {
                    Agent(it.id ?: sid.toInt(), it.name, it.avatarUrl)
                } ?: agentManager.getAgent(senderIdentity)

                val mediaChatMessage = ArrayList<MediaFile>().apply {
                    add(mediaFile)
                }
                val textMessage = HumanAgentChatMessage(chatLocalIdGenerator.getChatLocalId(), sid, timestamp, content.title, agent, id, content.groupMessageId)
                val imageMessage = HumanAgentPhotoChatMessage.createSent(chatLocalIdGenerator.getChatLocalId(), sid, timestamp, mediaChatMessage, agent, id, groupId, allMediaRequestsDone(type))
                imageMessage.assignSubIndex(1) // Update sub index
                val chatMessage = listOfNotNull(
                    textMessage.takeIf { it.message.isNotEmpty() },
                    imageMessage)

                onSuccess(chatMessage)
                chatManager.chatStatusListener?.onChatMessagesReceived(chatMessage)
            } else {
                chatMessageManager.changeListener?.refresh()
            }
        } else {
            val agent = data?.let {
                Agent(it.id ?: sid.toInt(), it.name, it.avatarUrl)
            } ?: agentManager.getAgent(senderIdentity)

            val mediaChatMessage = ArrayList<MediaFile>().apply {
                add(mediaFile)
            }
            val textMessage = HumanAgentChatMessage(chatLocalIdGenerator.getChatLocalId(), sid, timestamp, content.title, agent, id, content.groupMessageId)
            val imageMessage = HumanAgentPhotoChatMessage.createSent(chatLocalIdGenerator.getChatLocalId(), sid, timestamp, mediaChatMessage, agent, id, content.groupMessageId, isVisible = allMediaRequestsDone(type))
            imageMessage.assignSubIndex(1) // Update sub index
            val chatMessage = listOfNotNull(
                textMessage.takeIf { it.message.isNotEmpty() },
                imageMessage)
            onSuccess(chatMessage)
            chatManager.chatStatusListener?.onChatMessagesReceived(chatMessage)
        }
    }

    /**
     * Starts one fetch into a cache directory under context.cacheDir. With a null mediaId, or a
     * null or empty type, nothing is fetched or counted and neither callback runs, so the caller's
     * result stays null.
     */
    private fun requestMediaFile(mediaId: Int?, mediaType: String?, onSuccess: (File, String) -> Unit, onFailure: () -> Unit) {
        if (mediaId != null && !mediaType.isNullOrEmpty()) {
            val ujetFileAttachmentsCache = File(context.cacheDir, "ujetFileAttachmentsCache")
            // Creates the cache directory on first use.
            if (!ujetFileAttachmentsCache.exists()) ujetFileAttachmentsCache.mkdir()
            // Counted here, when the request starts; RequestMediaFileCallback counts it finished.
            when (mediaType) {
                "photo" -> photoCount++
                "video" -> videoCount++
            }
            // The callback advances this parser's failed counters, so it must be given the same
            // instance whose counters were raised above.
            val callback = RequestMediaFileCallback(this, mediaType, onFailure, onSuccess)
            chatManager.fetchMediaContent(mediaId, ujetFileAttachmentsCache, mediaType, callback)
        }
    }

    companion object {
        /**
         * parseGreeting replaces both spellings in greeting templates.
         */
        private val endUserPlaceholders = arrayOf("@{END_USER}", "{{END_USER}}")

        /**
         * Same sender rule as the human branches of parseMessageContent: not the end user, and no
         * "virtual_agent" in the identity. A null endUserIdentity never equals a sender, so the
         * result then depends only on the virtual-agent test.
         */
        @JvmStatic
        fun isHumanAgent(senderIdentity: String, endUserIdentity: String?): Boolean =
            endUserIdentity != senderIdentity && !senderIdentity.contains("virtual_agent")
    }
}
