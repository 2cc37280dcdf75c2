/*
 * Feeds a RecyclerView with a chat transcript laid out as header views, then the messages of a
 * ChatMessageDataSource, then footer views. The exact runtime class of each message selects a view
 * type and so a view holder. Binding passes each holder two grouping flags that updateGroupFlags
 * computes ahead of time, so that consecutive messages from one sender within three minutes share
 * a bubble group. The flag map is shared state read during binding, so refresh and prependItems
 * rebuild it before notifying the RecyclerView. Item clicks go to an optional
 * ChatItemClickListener, and virtual agent document, photo and video messages are styled and
 * labelled for accessibility directly in the bind step.
 */
package co.lorbemex.android.app.chat

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import co.lorbemex.android.R
import co.lorbemex.android.app.chat.data.ChatMessageChangeListener
import co.lorbemex.android.app.chat.data.ChatMessageDataSource
import co.lorbemex.android.app.chat.viewholders.BaseChatMessageViewHolder
import co.lorbemex.android.app.chat.viewholders.ChatEndedMessageViewHolder
import co.lorbemex.android.app.chat.viewholders.ContentCardsChatMessageViewHolder
import co.lorbemex.android.app.chat.viewholders.DividerMarkerChatMessageViewHolder
import co.lorbemex.android.app.chat.viewholders.DocumentChatMessageViewHolder
import co.lorbemex.android.app.chat.viewholders.EndUserChatMessageViewHolder
import co.lorbemex.android.app.chat.viewholders.EndUserDocumentChatMessageViewHolder
import co.lorbemex.android.app.chat.viewholders.EndUserPhotoChatMessageViewHolder
import co.lorbemex.android.app.chat.viewholders.EndUserVideoChatMessageViewHolder
import co.lorbemex.android.app.chat.viewholders.GreetingChatMessageViewHolder
import co.lorbemex.android.app.chat.viewholders.HeaderFooterMessageViewHolder
import co.lorbemex.android.app.chat.viewholders.HumanAgentChatMessageViewHolder
import co.lorbemex.android.app.chat.viewholders.HumanAgentDocumentChatMessageViewHolder
import co.lorbemex.android.app.chat.viewholders.HumanAgentPhotosChatMessageViewHolder
import co.lorbemex.android.app.chat.viewholders.HumanAgentVideosChatMessageViewHolder
import co.lorbemex.android.app.chat.viewholders.NotificationChatMessageViewHolder
import co.lorbemex.android.app.chat.viewholders.VirtualAgentChatMessageViewHolder
import co.lorbemex.android.app.chat.viewholders.VirtualAgentDocumentChatMessageViewHolder
import co.lorbemex.android.app.chat.viewholders.VirtualAgentPhotoChatMessageViewHolder
import co.lorbemex.android.app.chat.viewholders.VirtualAgentVideoChatMessageViewHolder
import co.lorbemex.android.app.chat.viewholders.WebFormChatMessageViewHolder
import co.lorbemex.android.commons.domain.agent.Agent
import co.lorbemex.android.commons.domain.chat.ContentCard
import co.lorbemex.android.commons.domain.chat.ContentCardButton
import co.lorbemex.android.commons.domain.chat.message.ChatEndedMessage
import co.lorbemex.android.commons.domain.chat.message.ContentCardChatMessage
import co.lorbemex.android.commons.domain.chat.message.DividerMarkerChatMessage
import co.lorbemex.android.commons.domain.chat.message.EndUserChatMessage
import co.lorbemex.android.commons.domain.chat.message.EndUserDocumentChatMessage
import co.lorbemex.android.commons.domain.chat.message.EndUserPhotoChatMessage
import co.lorbemex.android.commons.domain.chat.message.FooterChatMessage
import co.lorbemex.android.commons.domain.chat.message.GreetingChatMessage
import co.lorbemex.android.commons.domain.chat.message.HeaderChatMessage
import co.lorbemex.android.commons.domain.chat.message.HumanAgentChatMessage
import co.lorbemex.android.commons.domain.chat.message.HumanAgentDocumentChatMessage
import co.lorbemex.android.commons.domain.chat.message.HumanAgentPhotoChatMessage
import co.lorbemex.android.commons.domain.chat.message.HumanAgentVideoChatMessage
import co.lorbemex.android.commons.domain.chat.message.NotificationMessage
import co.lorbemex.android.commons.domain.chat.message.QuickReplyButton
import co.lorbemex.android.commons.domain.chat.message.TransferStartedMessage
import co.lorbemex.android.commons.domain.chat.message.VideoChatMessage
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentChatMessage
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentDocumentChatMessage
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentPhotoChatMessage
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentQuickReplyButtonsChatMessage
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentQuickReplyChatMessage
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentQuickReplyListChatMessage
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentVideoChatMessage
import co.lorbemex.android.commons.domain.chat.message.WebFormChatMessage
import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage
import co.lorbemex.android.commons.domain.chat.message.base.SendableChatMessage
import co.lorbemex.android.commons.extensions.loadOrSetInvisible
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.StyleUtil
import java.util.EnumSet
import kotlin.reflect.KClass

/**
 * Adapter positions run headers first, then data source messages at position minus headers.size,
 * then footers. Every holder gets this adapter, the activity as context and the style.
 */
internal class ChatAdapter(
    private val activity: FragmentActivity,
    private val ujetStyle: UjetStyle,
    private val lifecycleOwner: LifecycleOwner
) : RecyclerView.Adapter<BaseChatMessageViewHolder>(), ChatMessageChangeListener, ChatAdapterInteractor {

    /**
     * Returned by isEnabled; it stays null until a caller assigns it.
     */
    var historyLoaded: Boolean? = null

    /**
     * Receives onMessageClicked from each bound item's click. It may stay null, in which case a
     * click only updates the accessibility action.
     */
    override var itemClickListener: ChatItemClickListener? = null

    /**
     * Bubble-group flags keyed by message index in the data source, not by adapter position. An
     * index with no entry is bound as both start and end. Only updateGroupFlags rebuilds this map.
     */
    private val groupFlags: MutableMap<Int, EnumSet<GroupFlag>> = mutableMapOf()
    /**
     * Views shown before the messages. Only position 0 is treated as a header by getItemViewType
     * and onBindViewHolder, yet every entry counts toward getItemCount and shifts message
     * positions.
     */
    private val headers: MutableList<View> = mutableListOf()
    /**
     * Views shown after the last message. Footer i sits at adapter position headers.size plus the
     * message count plus i.
     */
    private val footers: MutableList<View> = mutableListOf()

    /**
     * Source of messages and counts. While it is null the adapter shows only headers and footers.
     */
    var dataSource: ChatMessageDataSource? = null
        get() = field
        set(value) {
            // Assigning a source neither rebuilds group flags nor notifies the RecyclerView, so
            // call refresh afterwards.
            field = value
        }

    /**
     * Walks all messages in order and marks where each bubble group starts and ends. A group is
     * anchored by its first message: prevTimestamp, prevAgent and prevByEndUser change only when
     * START is set, so the three-minute window is measured from the group's first message, not
     * from the previous message.
     */
    fun updateGroupFlags() {
        groupFlags.clear()
        val count = dataSource?.count ?: 0
        // Because these start as 0, null and false, the first message starts a group whenever its
        // timestamp is more than three minutes past the epoch, it has a sender agent, or it is by
        // the end user.
        var prevTimestamp: Long = 0
        var prevAgent: Agent? = null
        var prevByEndUser = false
        for (i in 0 until count) {
            val flags = EnumSet.noneOf(GroupFlag::class.java)
            // A missing message gets no map entry, so binding treats it as both start and end.
            val message = dataSource?.getMessage(i) ?: continue
            val nextMessage = dataSource?.getMessage(i + 1)
            val timestamp = message.timestamp.time
            // Example with one agent at 10:00, 10:02 and 10:04: message 0 starts a group and
            // anchors it at 10:00. Message 1 is 2 minutes after the anchor and joins. Message 2 is
            // 4 minutes after it, so it starts a new group anchored at 10:04.
            if ((timestamp - prevTimestamp) > MAX_TIME_BETWEEN_BUBBLES_MS || message.getSenderAgent() != prevAgent || message.messageByEndUser() != prevByEndUser) {
                flags.add(GroupFlag.START)
                prevTimestamp = message.timestamp.time
                prevAgent = message.getSenderAgent()
                prevByEndUser = message.messageByEndUser()
            }

            var virtualQuickReplyChatMessage: VirtualAgentQuickReplyButtonsChatMessage? = null

            // The next message qualifies only when it is a
            // VirtualAgentQuickReplyButtonsChatMessage and also one of the listed virtual agent
            // photo, document, chat or video types. Any other next message leaves
            // virtualQuickReplyChatMessage null.
            if (if (nextMessage is VirtualAgentPhotoChatMessage || nextMessage is VirtualAgentDocumentChatMessage) {
                    true
                } else if (nextMessage is VirtualAgentChatMessage) {
                    true
                } else {
                    nextMessage is VirtualAgentVideoChatMessage
                } && nextMessage is VirtualAgentQuickReplyButtonsChatMessage) {
                virtualQuickReplyChatMessage = nextMessage as VirtualAgentQuickReplyButtonsChatMessage
            }

            // A following quick reply message with text closes the current group
            virtualQuickReplyChatMessage?.let { chatMessage ->
                if (!chatMessage.message.isNullOrBlank()) {
                        // This END does not set START on the next message, because that test uses
                        // only the anchor values, so the quick reply may still count as part of
                        // the same group.
                        flags.add(GroupFlag.END)
                }
            }
            // Force last message in group as end
            if (i == (count - 1)) {
                flags.add(GroupFlag.END)
            } else {
                // When the next message is missing, the loop moves on without storing flags. This
                // message then gets no entry and binds as both start and end, even if START was
                // not computed above.
                val nextMessageFromDataSource = dataSource?.getMessage(i + 1) ?: continue
                // Applies the same test the next iteration uses for START, against the same anchor
                // values, so END on message i normally coincides with START on message i+1. In the
                // example above, message 1 gets END because 10:04 is 4 minutes past the 10:00
                // anchor.
                if ((nextMessageFromDataSource.timestamp.time - prevTimestamp) > MAX_TIME_BETWEEN_BUBBLES_MS || nextMessageFromDataSource.getSenderAgent() != prevAgent || nextMessageFromDataSource.messageByEndUser() != prevByEndUser) {
                    flags.add(GroupFlag.END)
                }
            }
            groupFlags[i] = flags
        }
    }

    /**
     * Uses the message at the raw adapter position and returns its localId, or 0 when there is no
     * data source or no message there.
     */
    override fun getItemId(position: Int): Long = dataSource?.getMessage(position)?.localId?.toLong() ?: 0L

    override fun getItemViewType(position: Int): Int {
        // HEADER is a position, not a view type. Only position 0 becomes a header, and only once
        // at least one header has been added.
        if ( position == HEADER && headers.isNotEmpty()) return VIEW_TYPE_HEADER
        // The last footers.size positions are footers. Example: 1 header, 5 messages and 2 footers
        // give 8 items, and positions 6 and 7 are footers.
        if (position >= itemCount - footers.size && footers.isNotEmpty()) return VIEW_TYPE_FOOTER
        val adjustedPosition = position - headers.size
        val message = dataSource?.getMessage(adjustedPosition) ?: return INVALID
        // The lookup uses the exact runtime class. Any class not listed in viewTypeByMessageClass,
        // such as TransferStartedMessage or NotificationMessage, yields INVALID and so gets a
        // notification holder.
        return viewTypeByMessageClass[message::class] ?: INVALID
    }

    /**
     * Maps each view type to its holder. Header and footer share one holder class, and INVALID or
     * any unknown type falls through to NotificationChatMessageViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseChatMessageViewHolder = when (viewType) {
        VIEW_TYPE_HEADER, VIEW_TYPE_FOOTER -> HeaderFooterMessageViewHolder(
            adapter = this,
            parent = parent,
            context = activity
        )
        VIEW_TYPE_HUMAN_AGENT_MESSAGE -> HumanAgentChatMessageViewHolder(this, parent, activity, ujetStyle)
        VIEW_TYPE_GREETING_MESSAGE -> GreetingChatMessageViewHolder(this, parent, activity, ujetStyle)
        VIEW_TYPE_END_USER_MESSAGE -> EndUserChatMessageViewHolder(this, parent, activity, ujetStyle)
        // Only the human agent photo and video holders receive the lifecycle owner.
        VIEW_TYPE_HUMAN_AGENT_PHOTOS_MESSAGE -> HumanAgentPhotosChatMessageViewHolder(this, parent, activity, ujetStyle, lifecycleOwner)
        VIEW_TYPE_HUMAN_AGENT_VIDEOS_MESSAGE -> HumanAgentVideosChatMessageViewHolder(this, parent, activity, ujetStyle, lifecycleOwner)
        VIEW_TYPE_HUMAN_AGENT_DOCUMENT_MESSAGE -> HumanAgentDocumentChatMessageViewHolder(this, parent, activity, ujetStyle)
        VIEW_TYPE_END_USER_PHOTO_MESSAGE -> EndUserPhotoChatMessageViewHolder(this, parent, activity, ujetStyle)
        VIEW_TYPE_END_USER_VIDEO_MESSAGE -> EndUserVideoChatMessageViewHolder(this, parent, activity, ujetStyle)
        VIEW_TYPE_END_USER_DOCUMENT_MESSAGE -> EndUserDocumentChatMessageViewHolder(this, parent, activity, ujetStyle)
        VIEW_TYPE_VIRTUAL_AGENT_MESSAGE -> VirtualAgentChatMessageViewHolder(this, parent, activity, ujetStyle)
        VIEW_TYPE_VIRTUAL_AGENT_PHOTO_MESSAGE -> VirtualAgentPhotoChatMessageViewHolder(this, parent, activity, ujetStyle)
        VIEW_TYPE_VIRTUAL_AGENT_VIDEO_MESSAGE -> VirtualAgentVideoChatMessageViewHolder(this, parent, activity, ujetStyle)
        VIEW_TYPE_VIRTUAL_AGENT_DOCUMENT_MESSAGE -> VirtualAgentDocumentChatMessageViewHolder(this, parent, activity, ujetStyle)
        VIEW_TYPE_CHAT_CARDS_MESSAGE -> ContentCardsChatMessageViewHolder(this, parent, activity, ujetStyle)
        VIEW_TYPE_DIVIDER_MESSAGE -> DividerMarkerChatMessageViewHolder(this, parent, activity, ujetStyle)
        VIEW_TYPE_CHAT_ENDED_MESSAGE -> ChatEndedMessageViewHolder(this, parent, activity, ujetStyle)
        VIEW_TYPE_WEB_FORM -> WebFormChatMessageViewHolder(this, parent, activity, ujetStyle)
        else -> NotificationChatMessageViewHolder(this, parent, activity, ujetStyle)
    }

    /**
     * Binding reads groupFlags, so they must be current before the RecyclerView rebinds; refresh
     * and prependItems rebuild them first.
     */
    override fun onBindViewHolder(holder: BaseChatMessageViewHolder, position: Int) {
        val adjustedPosition = position - headers.size
        val message = dataSource?.getMessage(adjustedPosition)
        // Group flags are keyed by the position without headers
        val starts = groupFlags[adjustedPosition]?.contains(GroupFlag.START) ?: true
        val ends = groupFlags[adjustedPosition]?.contains(GroupFlag.END) ?: true
        // Without a data source, the human agent is taken as unavailable.
        val humanAgentAvailable = dataSource?.isHumanAgentAvailable() ?: false

        // Set before the type dispatch, so every item is clickable even when a branch below binds
        // nothing or returns early. The reported position is the raw adapter position, header
        // included, while the message was looked up with the adjusted one.
        holder.itemView.setOnClickListener {
            itemClickListener?.onMessageClicked(message, position)
            AccessibilityUtil.updateAccessibilityAction(it, true)
        }

        // Each branch casts the message with as?. If the message type does not match the holder,
        // nothing is bound and the holder keeps whatever it showed before.
        when (holder) {
            is EndUserChatMessageViewHolder -> {
                (message as? EndUserChatMessage)?.let { msg ->
                    holder.bindMessage(msg, starts, ends)
                }
            }
            is EndUserDocumentChatMessageViewHolder -> {
                (message as? EndUserDocumentChatMessage)?.let { msg ->
                    holder.bindDocumentMessage(msg, humanAgentAvailable, starts, ends)
                }
            }
            is EndUserPhotoChatMessageViewHolder -> {
                (message as? EndUserPhotoChatMessage)?.let { msg ->
                    holder.bind(msg, starts, ends)
                }
            }
            is EndUserVideoChatMessageViewHolder -> {
                (message as? VideoChatMessage)?.let { msg ->
                    holder.bind(msg, starts, ends)
                }
            }
            is HumanAgentChatMessageViewHolder -> {
                (message as? HumanAgentChatMessage)?.let { msg ->
                    holder.bindHumanAgentMessage(msg, humanAgentAvailable, starts, ends, msg.isMarkDownSupported)
                }
            }
            is HumanAgentDocumentChatMessageViewHolder -> {
                (message as? HumanAgentDocumentChatMessage)?.let { msg ->
                    holder.bindDocumentMessage(msg, humanAgentAvailable, starts, ends)
                }
            }
            is HumanAgentPhotosChatMessageViewHolder -> {
                (message as? HumanAgentPhotoChatMessage)?.let { msg ->
                    holder.bind(msg, humanAgentAvailable, starts, ends)
                }
            }
            is HumanAgentVideosChatMessageViewHolder -> {
                (message as? HumanAgentVideoChatMessage)?.let { msg ->
                    holder.bindVideos(msg, humanAgentAvailable, starts, ends)
                }
            }
            is VirtualAgentChatMessageViewHolder -> {
                (message as? VirtualAgentChatMessage)?.let { msg ->
                    holder.bind(msg, humanAgentAvailable, starts, ends, msg.isMarkDownSupported)
                }
            }
            is VirtualAgentDocumentChatMessageViewHolder -> {
                (message as? VirtualAgentDocumentChatMessage)?.let { msg ->
                    val container: View = holder.itemView.findViewById(R.id.document_container)
                    // The virtual agent document bubble is styled here. applyDefaultStyle gets the
                    // configured agent bubble values together with the virtual agent drawable and
                    // border color, and then updateBackgroundStyle is called with the same bubble
                    // values.
                    val chatStyling = holder.configuration.stylesOptions?.chatStyles
                    val bubble = chatStyling?.agentMessageBubbles
                    val drawable = ContextCompat.getDrawable(holder.context, R.drawable.ujet_chat_message_background_virtual_agent)
                    StyleUtil.applyDefaultStyle(holder.context, holder.style, container, bubble?.backgroundColor, bubble?.cornerRadius, bubble?.border, drawable, holder.style.chatVirtualAgentMessageBubbleBorderColor, null)
                    StyleUtil.updateBackgroundStyle(container, bubble?.backgroundColor, bubble?.cornerRadius, bubble?.border)
                    val textView: TextView = holder.itemView.findViewById(R.id.file_name)
                    UjetViewStyler.styleRemoteChatText(holder.style, textView)
                    holder.itemView.let {
                        // The common document setup takes ends, while styleAgentMessage below
                        // takes only starts.
                        holder.setupDocumentViewCommonAttributes(it, msg, msg.agentName, humanAgentAvailable, starts, ends)
                    }
                    holder.itemView.let {
                        holder.styleAgentMessage(it, msg, humanAgentAvailable, starts)
                    }

                    val holderType = holder.context.getString(R.string.ujet_chat_virtual_agent)
                    val timeStamp: TextView = holder.itemView.findViewById(R.id.timestamp)
                    val mediaType = holder.context.getString(R.string.ujet_chat_type_document)

                    // Labels the bubble for accessibility with the virtual agent role and the
                    // document type. The key is the holder's adapter position at bind time.
                    AccessibilityUtil.addChatUserRole(userRole = holderType,
                        mainContainer = container,
                        textView = textView,
                        timestamp = timeStamp,
                        documentType = mediaType,
                        hasFile = true,
                        key = holder.adapterPosition)
                }
            }
            is VirtualAgentPhotoChatMessageViewHolder -> {
                (message as? VirtualAgentPhotoChatMessage)?.let { msg ->
                    val container: ImageView = holder.itemView.findViewById(R.id.photo_image_view)
                    val chatStyling = holder.configuration.stylesOptions?.chatStyles
                    val bubble = chatStyling?.agentMessageBubbles
                    // Corner radius for the photo: a configured positive radius goes through
                    // dpToPx, while a null, zero or negative one falls back to the
                    // ujet_chat_corner_radius dimension.
                    val radius: Int
                    val cornerRadiusFloat = bubble?.cornerRadius?.toFloat()
                    if (cornerRadiusFloat != null && (cornerRadiusFloat > 0f)
                    ) {
                        radius = holder.style.dpToPx(cornerRadiusFloat).toInt()
                    } else {
                        radius = holder.getDimension(co.lorbemex.android.ui.UiResourceIds.dimen.ujet_chat_corner_radius)
                    }

                    // Here the image view itself serves as the bubble container, so the photo load
                    // and the background styling target the same view.
                    container.loadOrSetInvisible(msg.photoUrl, radius)
                    StyleUtil.updateBackgroundStyle(container, bubble?.backgroundColor, bubble?.cornerRadius, bubble?.border)
                    holder.itemView.let {
                        // Photo bubbles bind only the timestamp, which uses ends, and skip the
                        // document setup.
                        holder.bindTimestamp(it, msg, ends)
                    }

                    holder.itemView.let {
                        holder.styleAgentMessage(it, msg, humanAgentAvailable, starts)
                    }

                    val holderType = holder.context.getString(R.string.ujet_chat_virtual_agent)
                    val timeStamp: TextView = holder.itemView.findViewById(R.id.timestamp)
                    val mediaType = holder.context.getString(R.string.ujet_chat_type_image)

                    // Same accessibility labelling as the document branch, but with the image type
                    // and hasImage set.
                    AccessibilityUtil.addChatUserRole(
                        userRole = holderType,
                        mainContainer = container,
                        timestamp = timeStamp,
                        imageType = mediaType,
                        hasImage = true,
                        key = holder.adapterPosition
                    )
                }
            }
            is VirtualAgentVideoChatMessageViewHolder -> {
                (message as? VirtualAgentVideoChatMessage)?.let { msg ->
                    val container: View = holder.itemView.findViewById(R.id.document_container)
                    val chatStyling = holder.configuration.stylesOptions?.chatStyles
                    val bubble = chatStyling?.agentMessageBubbles
                    val drawable = ContextCompat.getDrawable(holder.context, R.drawable.ujet_chat_message_background_virtual_agent)
                    StyleUtil.applyDefaultStyle(holder.context, holder.style, container, bubble?.backgroundColor, bubble?.cornerRadius, bubble?.border, drawable, holder.style.chatVirtualAgentMessageBubbleBorderColor, null)
                    StyleUtil.updateBackgroundStyle(container, bubble?.backgroundColor, bubble?.cornerRadius, bubble?.border)
                    val textView: TextView = holder.itemView.findViewById(R.id.file_name)
                    UjetViewStyler.styleRemoteChatText(holder.style, textView)
                    holder.itemView.let {
                        // Video bubbles call bindDocument rather than
                        // setupDocumentViewCommonAttributes, with the same container, styling and
                        // arguments.
                        holder.bindDocument(it, msg, msg.agentName, humanAgentAvailable, starts, ends)
                    }
                    holder.itemView.let {
                        holder.styleAgentMessage(it, msg, humanAgentAvailable, starts)
                    }

                    val holderType = holder.context.getString(R.string.ujet_chat_virtual_agent)
                    val timeStamp: TextView = holder.itemView.findViewById(R.id.timestamp)
                    val mediaType = holder.context.getString(R.string.ujet_chat_type_video)

                    // Labels the video bubble with the video type and hasVideo set.
                    AccessibilityUtil.addChatUserRole(userRole = holderType,
                        mainContainer = container,
                        timestamp = timeStamp,
                        videoType = mediaType,
                        hasVideo = true,
                        key = holder.adapterPosition)
                }
            }

            is DividerMarkerChatMessageViewHolder -> {
                (message as? DividerMarkerChatMessage)?.let { msg ->
                    holder.itemView.findViewById<TextView>(R.id.divider_text)?.apply {
                        // The divider shows only its text; unlike other branches it ignores
                        // starts, ends and human agent availability.
                        text = msg.message
                        UjetViewStyler.styleTertiaryText(holder.style, this)
                        UjetViewStyler.overrideTypeface(holder.style, this)
                    }

                    // Updates the divider's accessibility action on the whole item view.
                    AccessibilityUtil.updateAccessibilityAction(holder.itemView, true, null)
                }
            }
            is GreetingChatMessageViewHolder -> {
                (message as? GreetingChatMessage)?.let { msg ->
                    holder.bind(msg, humanAgentAvailable, starts, msg.isMarkDownSupported)
                }
            }
            is NotificationChatMessageViewHolder -> {
                // Both notification classes reach this holder through INVALID. Only
                // TransferStartedMessage and NotificationMessage carry text here. For any other
                // message, the return leaves onBindViewHolder without binding, after the click
                // listener has already been set. Transfer notices are never treated as markdown.
                val (notificationText, isMarkdownSupported) = when (message) {
                    is TransferStartedMessage -> Pair(message.message, false)
                    is NotificationMessage -> Pair(message.message, message.isMarkDownSupported)
                    else -> return
                }
                holder.bindMessage(notificationText, isMarkdownSupported)
            }
            is ChatEndedMessageViewHolder -> {
                (message as? ChatEndedMessage)?.let { msg -> holder.bind(msg) }
            }
            is ContentCardsChatMessageViewHolder -> {
                (message as? ContentCardChatMessage)?.let { msg ->
                    holder.bind(msg)
                }
            }
            is WebFormChatMessageViewHolder -> {
                (message as? WebFormChatMessage)?.let { msg ->
                    holder.bind(msg)
                }
            }

            is HeaderFooterMessageViewHolder -> {
                // Position 0 shows the first header. Any other position is taken as a footer at
                // index position minus headers.size minus the message count, so with 1 header and
                // 5 messages, position 6 shows footers[0].
                val view = if (position == HEADER) {
                    headers.first()
                } else {
                    (position - headers.size).let { position ->
                        val count  = dataSource?.count ?: 0
                        val newPosition = (position - count)
                        footers[newPosition]
                    }
                }
                holder.setContent(view)
            }

        }
    }

    /**
     * Rebuilds flags first, then announces count new items starting right after the headers, where
     * message index 0 sits.
     */
    override fun prependItems(count: Int) {
        updateGroupFlags()
        notifyItemRangeInserted(headers.size, count)
    }

    /**
     * Shows [view] as the list's header, above the messages; only the first header shows.
     */
    fun addHeader(view: View) {
        // Adding a header shifts every message position, hence the full notify.
        headers.add(view)
        notifyDataSetChanged()
    }

    /**
     * Shows [view] as a footer, below the messages.
     */
    fun addFooter(view: View) {
        // Footers are appended, so the newest footer shows last.
        footers.add(view)
        notifyDataSetChanged()
    }

    fun removeFooter(view: View) {
        // Notifies only when the view was actually among the footers, so removing an unknown view
        // changes nothing.
        if (footers.remove(view)) notifyDataSetChanged()
    }

    /**
     * Rebuilds group flags before the full rebind because onBindViewHolder reads them; in the
     * reverse order the items would bind with stale flags.
     */
    override fun refresh() {
        updateGroupFlags()
        notifyDataSetChanged()
    }

    /**
     * Example: with no data source, 1 header and 1 footer give 2 items.
     */
    override fun getItemCount(): Int = headers.size + (dataSource?.count ?: 0) + footers.size

    /**
     * Reports historyLoaded unchanged, including null before any assignment.
     */
    override val isEnabled: Boolean?
        get() = historyLoaded

    /**
     * Where a message stands in its bubble group.
     */
    enum class GroupFlag {
        /**
         * A single-message group carries both START and END.
         */
        START, END
    }

    companion object {
        // Collapse consecutive chat messages into the same chat bubble if they occur within this many ms
        const val MAX_TIME_BETWEEN_BUBBLES_MS = (1000 * 60 * 3).toLong()
        /**
         * getItemViewType returns this for a missing message or an unmapped class. The value 1000
         * matches no view type below, so the else branch of onCreateViewHolder handles it.
         */
        const val INVALID = 1000

        /**
         * Compared against adapter positions only. It shares the value 0 with
         * VIEW_TYPE_HUMAN_AGENT_MESSAGE, but the two are never compared with each other.
         */
        private const val HEADER = 0
        /**
         * The view type ids below are matched in onCreateViewHolder, so each must stay distinct
         * from the others and from INVALID.
         */
        private const val VIEW_TYPE_HUMAN_AGENT_MESSAGE = 0
        private const val VIEW_TYPE_END_USER_MESSAGE = 1
        private const val VIEW_TYPE_GREETING_MESSAGE = 2
        private const val VIEW_TYPE_END_USER_PHOTO_MESSAGE = 3
        private const val VIEW_TYPE_END_USER_VIDEO_MESSAGE = 4
        private const val VIEW_TYPE_VIRTUAL_AGENT_MESSAGE = 5
        private const val VIEW_TYPE_END_USER_DOCUMENT_MESSAGE = 8
        private const val VIEW_TYPE_HUMAN_AGENT_DOCUMENT_MESSAGE = 9
        private const val VIEW_TYPE_VIRTUAL_AGENT_DOCUMENT_MESSAGE = 10
        private const val VIEW_TYPE_VIRTUAL_AGENT_PHOTO_MESSAGE = 11
        private const val VIEW_TYPE_CHAT_ENDED_MESSAGE = 12
        private const val VIEW_TYPE_HUMAN_AGENT_PHOTOS_MESSAGE = 13
        private const val VIEW_TYPE_HUMAN_AGENT_VIDEOS_MESSAGE = 14
        private const val VIEW_TYPE_VIRTUAL_AGENT_VIDEO_MESSAGE = 15
        private const val VIEW_TYPE_CHAT_CARDS_MESSAGE = 16
        private const val VIEW_TYPE_DIVIDER_MESSAGE = 17
        private const val VIEW_TYPE_WEB_FORM = 18
        /**
         * Header and footer types arise from the position checks in getItemViewType or from the
         * HeaderChatMessage and FooterChatMessage entries in the map.
         */
        private const val VIEW_TYPE_HEADER = 99
        private const val VIEW_TYPE_FOOTER = 100

        /**
         * Keys are exact classes, and several classes may share a view type. The quick reply list
         * and buttons messages both render with the virtual agent message holder, and
         * VideoChatMessage maps to the end user video type.
         */
        private val viewTypeByMessageClass: HashMap<KClass<*>, Int> = hashMapOf(
            HumanAgentChatMessage::class to VIEW_TYPE_HUMAN_AGENT_MESSAGE,
            EndUserChatMessage::class to VIEW_TYPE_END_USER_MESSAGE,
            GreetingChatMessage::class to VIEW_TYPE_GREETING_MESSAGE,
            EndUserPhotoChatMessage::class to VIEW_TYPE_END_USER_PHOTO_MESSAGE,
            VideoChatMessage::class to VIEW_TYPE_END_USER_VIDEO_MESSAGE,
            VirtualAgentChatMessage::class to VIEW_TYPE_VIRTUAL_AGENT_MESSAGE,
            VirtualAgentQuickReplyListChatMessage::class to VIEW_TYPE_VIRTUAL_AGENT_MESSAGE,
            VirtualAgentQuickReplyButtonsChatMessage::class to VIEW_TYPE_VIRTUAL_AGENT_MESSAGE,
            EndUserDocumentChatMessage::class to VIEW_TYPE_END_USER_DOCUMENT_MESSAGE,
            HumanAgentDocumentChatMessage::class to VIEW_TYPE_HUMAN_AGENT_DOCUMENT_MESSAGE,
            VirtualAgentDocumentChatMessage::class to VIEW_TYPE_VIRTUAL_AGENT_DOCUMENT_MESSAGE,
            VirtualAgentPhotoChatMessage::class to VIEW_TYPE_VIRTUAL_AGENT_PHOTO_MESSAGE,
            ChatEndedMessage::class to VIEW_TYPE_CHAT_ENDED_MESSAGE,
            HumanAgentPhotoChatMessage::class to VIEW_TYPE_HUMAN_AGENT_PHOTOS_MESSAGE,
            HumanAgentVideoChatMessage::class to VIEW_TYPE_HUMAN_AGENT_VIDEOS_MESSAGE,
            VirtualAgentVideoChatMessage::class to VIEW_TYPE_VIRTUAL_AGENT_VIDEO_MESSAGE,
            ContentCardChatMessage::class to VIEW_TYPE_CHAT_CARDS_MESSAGE,
            DividerMarkerChatMessage::class to VIEW_TYPE_DIVIDER_MESSAGE,
            WebFormChatMessage::class to VIEW_TYPE_WEB_FORM,
            HeaderChatMessage::class to VIEW_TYPE_HEADER,
            FooterChatMessage::class to VIEW_TYPE_FOOTER
        )
    }

    /**
     * Callbacks for user actions in the chat list. Within this class only onMessageClicked is
     * called, with a possibly null message and the adapter position.
     */
    interface ChatItemClickListener {
        fun onMessageClicked(message: ChatMessage?, position: Int)
        fun onTransferRequested()
        fun onChatEnded()
        fun onWebFormClicked(message: WebFormChatMessage, position: Int)
        fun onQuickReplyClicked(message: VirtualAgentQuickReplyChatMessage, button: QuickReplyButton)
        fun onContentCardClicked(contentCard: ContentCard)
        fun onContentCardButtonClicked(contentCardButton: ContentCardButton, contentCard: ContentCard, position: Int)
        fun onAttachmentsClicked(attachmentsUrls: ArrayList<*>, position: Int, caller: String)
        fun onMessageResend(messageId: SendableChatMessage)
        fun onScrolledTo(position: Int)
    }
}
