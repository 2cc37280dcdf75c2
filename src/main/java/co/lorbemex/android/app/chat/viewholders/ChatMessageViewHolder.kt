/*
 * Chat message view holders share these helpers for opening attached media, choosing each agent
 * message's header, and styling avatars, agent names, timestamps and resend controls. Bind code
 * passes in an already inflated message view; each helper finds its child views by id. Most
 * helpers first apply defaults from the UjetStyle given to the constructor, then override them
 * with the stylesheet found in configuration.stylesOptions.chatStyles. styleAgentMessage gets its
 * header data from getHeaderConfig and finishes through updateAgentName. bindResendButton changes
 * the status of the message it is given, so later binds of that message see the new status.
 */
package co.lorbemex.android.app.chat.viewholders

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import co.lorbemex.android.R
import co.lorbemex.android.activity.UjetMediaPreviewActivity
import co.lorbemex.android.app.chat.ChatAdapter
import co.lorbemex.android.app.chat.ChatAdapterInteractor
import co.lorbemex.android.common.util.LocaleUtil
import co.lorbemex.android.common.util.TimeUtil
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.commons.domain.chat.message.ChatMessageStatus
import co.lorbemex.android.commons.domain.chat.message.GreetingChatMessage
import co.lorbemex.android.commons.domain.chat.message.HumanAgentChatMessage
import co.lorbemex.android.commons.domain.chat.message.HumanAgentDocumentChatMessage
import co.lorbemex.android.commons.domain.chat.message.HumanAgentPhotoChatMessage
import co.lorbemex.android.commons.domain.chat.message.HumanAgentVideoChatMessage
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentChatMessage
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentDocumentChatMessage
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentPhotoChatMessage
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentVideoChatMessage
import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage
import co.lorbemex.android.commons.domain.chat.message.base.SendableChatMessage
import co.lorbemex.android.commons.extensions.getValueOrDefault
import co.lorbemex.android.commons.extensions.loadOrSetDefault
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.modulemanager.common.ui.domain.AgentMessageStyle
import co.lorbemex.android.modulemanager.common.ui.domain.ConsumerMessageStyle
import co.lorbemex.android.modulemanager.common.ui.domain.FontStyle
import co.lorbemex.android.modulemanager.common.ui.domain.IconStyle
import co.lorbemex.android.modulemanager.common.ui.domain.TimeStampStyle
import co.lorbemex.android.ui.UiResourceIds
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.StyleUtil

import cx.ujet.android.markdown.widgets.MarkdownTextView

import java.io.File
import java.util.Date
import java.util.Locale

import kotlin.math.max

/**
 * A superclass view holder for all the implementation classes under the
 * [ChatMessageViewHolder] class family.
 *
 * Contains utilities common to all the chat [androidx.recyclerview.widget.RecyclerView]'s view holders.
 */
internal abstract class ChatMessageViewHolder(adapter: ChatAdapterInteractor, val context: Context, val style: UjetStyle, itemView: View) : BaseChatMessageViewHolder(adapter, itemView) {

    /**
     * Tries three ways to open an attachment, in order: a non-empty remote url goes to any
     * ACTION_VIEW handler; a local audio file goes to the in-app preview screen; any other local
     * file goes through openFile. Any exception is caught and logged, including an
     * ActivityNotFoundException when no app handles the url, so a tap that fails never crashes the
     * list.
     */
    fun openMedia(mediaFile: MediaFile) {
        try {
            val url: String? = mediaFile.url
            // open the url when one is set
            if (!url.isNullOrEmpty()) {
                val intent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(intent)
                return
            }

            val filePath: String? = mediaFile.cacheFilePath
            // Without a remote url and without a cached path there is nothing to show, so the tap
            // only writes a debug log.
            if (filePath == null) {
                // unable to open file as it does not exist locally
                Logger.d("Document file is empty so could not open it")
                return
            }

            val mediaFileType: MediaFile.Type? = mediaFile.type

            // Audio does not use the FileProvider path; the preview activity gets the raw cache
            // path under the "audio" extra key.
            if(mediaFileType == MediaFile.Type.Audio){
                val intent: Intent = Intent(context, UjetMediaPreviewActivity::class.java)
                intent.putExtra("audio", filePath)
                context.startActivity(intent)
                return
            }

            // open the file locally using fileprovider
            openFile(File(filePath))
        } catch (e: Exception) {
            Logger.e(e, e.message)
        }
    }

    /**
     * Shares a local file with another app through a content Uri rather than a file path, then
     * launches the best matching viewer or shows a toast when none exists.
     */
    fun openFile(file: File) {
        try {
            // The authority is the app package name plus ".ujet.fileprovider", so the manifest
            // must declare a FileProvider with exactly that authority. FileProvider.getUriForFile
            // throws IllegalArgumentException when the file lies outside the provider's configured
            // paths; the catch below logs that case.
            val authority: String = String.format("%s.ujet.fileprovider", context.getPackageName())
            val fileUri: Uri? = FileProvider.getUriForFile(context, authority, file)

            val extension: String = file.extension
            // prevent clip.mp4 and clip.MP4 from returning different types
            val mimeType: String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase(Locale.getDefault()))

            // create intent to open the file locally
            val intent: Intent = Intent(Intent.ACTION_VIEW)
            // When the extension is unknown, mimeType is null and the intent carries the Uri with
            // no type, so resolution depends only on the Uri.
            intent.setDataAndType(fileUri, mimeType)
            // The read grant lets the receiving app open the content Uri. setFlags replaces any
            // flags already on the intent.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            // verify that there is an app that can open the file
            if (intent.resolveActivity(context.packageManager) != null) { // launch intent
                context.startActivity(intent)
            } else { // there is no app that can support the action
                Toast.makeText(context, "Can't open file", Toast.LENGTH_LONG).show()
                Logger.w("No app found to open the file")
            }
        } catch (e: Exception) {
            Logger.e(e, e.message)
        }
    }

    /**
     * Chooses header data by the runtime class of the message. The four human agent kinds get the
     * human agent bubble border color and the sample agent drawable. The four virtual agent kinds
     * get colorPrimary and the virtual agent default drawable. A greeting gets no name and no
     * avatar url.
     */
    fun getHeaderConfig(message: ChatMessage?): ChatHeaderConfig {
        if (message is HumanAgentChatMessage) {
            return ChatHeaderConfig(message.agentName,
                    style.chatHumanAgentMessageBubbleBorderColor,
                    message.agentAvatarUrl,
                    R.drawable.ujet_agent_sample)
        } else if (message is HumanAgentPhotoChatMessage) {
            return ChatHeaderConfig(message.agentName,
                    style.chatHumanAgentMessageBubbleBorderColor,
                    message.agentAvatarUrl,
                    R.drawable.ujet_agent_sample)
        } else if (message is HumanAgentDocumentChatMessage) {
            return ChatHeaderConfig(message.agentName,
                    style.chatHumanAgentMessageBubbleBorderColor,
                    message.agentAvatarUrl,
                    R.drawable.ujet_agent_sample)
        } else if (message is HumanAgentVideoChatMessage) {
            return ChatHeaderConfig(message.agentName,
                    style.chatHumanAgentMessageBubbleBorderColor,
                    message.agentAvatarUrl,
                    R.drawable.ujet_agent_sample)
        } else if (message is VirtualAgentChatMessage) {
            return ChatHeaderConfig(message.agentName,
                    style.colorPrimary,
                    message.agentAvatarUrl,
                    R.drawable.ujet_virtual_agent_default)
        } else if (message is VirtualAgentPhotoChatMessage) {
            return ChatHeaderConfig(message.agentName,
                    style.colorPrimary,
                    message.agentAvatarUrl,
                    R.drawable.ujet_virtual_agent_default)
        } else if (message is VirtualAgentDocumentChatMessage) {
            return ChatHeaderConfig(message.agentName,
                    style.colorPrimary,
                    message.agentAvatarUrl,
                    R.drawable.ujet_virtual_agent_default)
        } else if (message is VirtualAgentVideoChatMessage) {
            return ChatHeaderConfig(message.agentName,
                    style.colorPrimary,
                    message.agentAvatarUrl,
                    R.drawable.ujet_virtual_agent_default)
        } else if (message is GreetingChatMessage) {
            return ChatHeaderConfig(null,
                    style.chatHumanAgentMessageBubbleBorderColor,
                    null,
                    R.drawable.ujet_agent_sample)
        }
        // Any other message type, and null, ends here, so callers such as styleAgentMessage must
        // only pass agent or greeting messages.
        throw IllegalArgumentException("Invalid message passed into getHeaderConf(): $message")
    }

    /**
     * Sets the visibility of the agent_name view from two flags. On a first message with the name
     * shown, the view is styled, filled in and VISIBLE. On a first message with the name not
     * shown, it is INVISIBLE and keeps its space. On any later message it is GONE and takes no
     * space. A layout without agent_name is left untouched.
     */
    fun updateAgentName(view: View, agentName: String?, isFirstMessage: Boolean, shouldShowAgentName: Boolean) {
        val agentNameTextView: TextView? = view.findViewById<TextView>(R.id.agent_name)
        if (agentNameTextView != null) {
            var visibility: Int = View.VISIBLE
            if (isFirstMessage) {
                if (shouldShowAgentName) {
                    UjetViewStyler.styleSecondaryText(style, agentNameTextView)
                    UjetViewStyler.overrideTypeface(style, agentNameTextView)
                    agentNameTextView.setText(agentName)
                } else {
                    visibility = View.INVISIBLE
                }
            } else {
                visibility = View.GONE
            }
            agentNameTextView.setVisibility(visibility)
        }
    }

    /**
     * Formats the time for the locale of the view's context, then applies the default tertiary
     * text style and typeface. The stylesheet timestamp font is applied last so it overrides both;
     * that font may be null.
     */
    fun formatTimestamp(timestampTextView: TextView, timestamp: Date) {
        val timeStampStyle: TimeStampStyle? = configuration.stylesOptions?.chatStyles?.timeStamps
        val fontStyle: FontStyle? = timeStampStyle?.font
        val locale: Locale = LocaleUtil.getCurrentLocale(timestampTextView.context)
        timestampTextView.setText(TimeUtil.formatTime(timestamp, locale))
        UjetViewStyler.styleTertiaryText(style, timestampTextView)
        UjetViewStyler.overrideTypeface(style, timestampTextView)
        StyleUtil.updateFontStyle(context, timestampTextView, fontStyle, style)
    }

    /**
     * Styles the consumer avatar in three layers: default border and background colors, then the
     * stylesheet border color, icon, size and visible flag. The layout must contain
     * end_user_avatar_background and end_user_avatar, or the !! checks below throw.
     * shouldShowAvatar sets the avatar's height and decides whether it is hidden.
     */
    fun styleEndUserAvatar(messageView: View, shouldShowAvatar: Boolean) {
        //apply default color to background
        val avatarBackground: View? = messageView.findViewById(R.id.end_user_avatar_background)
        val avatar: ImageView? = messageView.findViewById(R.id.end_user_avatar)

        // get style from ujet styles
        val consumerMessageBubbles: ConsumerMessageStyle? = configuration.stylesOptions?.chatStyles?.consumerMessageBubbles

        // show consumer header
        messageView.findViewById<View>(R.id.end_user_avatar_background).visibility = View.VISIBLE
        // Both views are made visible first, so a recycled holder that hid them last time starts
        // from a known state.
        messageView.findViewById<ImageView>(R.id.end_user_avatar).visibility = View.VISIBLE

        UjetViewStyler.applyAvatarBorderColor(style,
                style.chatHumanAgentMessageBubbleBorderColor, avatarBackground!!)
        UjetViewStyler.applyAvatarBackgroundColor(style, avatar!!)

        // override style if border color has been set through stylesheet
        val avatarBorderColor: String? = consumerMessageBubbles?.border?.color
        // The default border set just above is replaced only when the stylesheet gives a non-empty
        // color string.
        if (!avatarBorderColor.isNullOrEmpty()) {
            StyleUtil.applyAvatarBorderColor(style, consumerMessageBubbles?.border?.color, avatarBackground)
        }

        // apply default avatar image if necessary
        val imageResName: String? = consumerMessageBubbles?.icon?.icon

        // look up the drawable id by its resource name
        val startIconImageId: Int = StyleUtil.getDrawableResIdByName(context, imageResName)

        // The code reads 0 as "no drawable with that name". In that case the avatar views are set
        // to GONE here and again at the end.
        if (startIconImageId != 0) {
            avatar.setImageResource(startIconImageId)
            // this message container contains the message bubble
            val messageContainer: LinearLayout? = messageView.findViewById(R.id.message_container)
            if (messageContainer != null) {
                // The message bubble is given new wrap_content params with an end margin of half
                // the avatar size. Any params the container had before are replaced, not merged.
                val layoutParams: LinearLayout.LayoutParams? = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams?.setMarginEnd(getDimension(UiResourceIds.dimen.ujet_chat_message_avatar_size_half))
                messageContainer.setLayoutParams(layoutParams)
            }
        } else {
            // hide the icon at the start of the ChatMessage
            messageView.findViewById<View>(R.id.end_user_avatar_background).visibility = View.GONE
            messageView.findViewById<ImageView>(R.id.end_user_avatar).visibility = View.GONE
        }

        // override icon size
        val iconSize: Int? = consumerMessageBubbles?.icon?.size
        // The stylesheet size is in dp and is converted once. For example, if dpToPx(32f) gives
        // 64, the background becomes 64px wide, and its height comes from getValueOrDefault using
        // shouldShowAvatar.
        if (iconSize != null) {
            val size: Float = consumerMessageBubbles?.icon?.size?.toFloat() ?: return
            val sizePx: Int = style.dpToPx(size).toInt()
            val lp: ViewGroup.LayoutParams = avatarBackground.getLayoutParams()
            lp.width = sizePx
            lp.height = lp.getValueOrDefault(shouldShowAvatar, sizePx, 0).toInt()
            avatarBackground.setLayoutParams(lp)
        }
        val iconStyle: IconStyle? = consumerMessageBubbles?.icon
        var visibility: Int
        // The visibility is decided in order. A stylesheet icon marked not visible gives GONE.
        // Otherwise a hidden avatar for a consecutive message gives INVISIBLE, which keeps the
        // bubble aligned. Otherwise the method returns and keeps the visibility set earlier.
        if (consumerMessageBubbles != null && iconStyle != null && !iconStyle.visible) {
            visibility = View.GONE
        } else if (!shouldShowAvatar) {
            // this is a consecutive message from the same user and avatar should be invisible
            visibility = View.INVISIBLE
        } else {
            return
        }
        // A missing drawable always wins over INVISIBLE, so a nameless icon never leaves empty
        // space.
        if (startIconImageId == 0) {
            visibility = View.GONE
        }
        messageView.findViewById<View>(R.id.end_user_avatar_background).visibility = visibility
        messageView.findViewById<ImageView>(R.id.end_user_avatar).visibility = visibility
    }

    /**
     * The timestamp shows only when the header is hidden; otherwise it is GONE, and formatting is
     * skipped for that case.
     */
    fun bindTimestamp(messageView: View, chatMessage: ChatMessage, isHeaderHidden: Boolean) {
        val timestampView: TextView = messageView.findViewById(R.id.timestamp)
        if (isHeaderHidden) {
            timestampView.setVisibility(View.VISIBLE)
            formatTimestamp(timestampView, chatMessage.timestamp)
        } else {
            timestampView.setVisibility(View.GONE)
        }
        // The accessibility action is updated whether or not the timestamp is shown, so a recycled
        // view never keeps a stale action.
        AccessibilityUtil.updateAccessibilityAction(timestampView, true, null)
    }

    /**
     * Lays out and styles an agent message in stages: avatar defaults from getHeaderConfig, the
     * stylesheet border, sizing when the stylesheet gives an icon size, then left-position
     * placement. Visibility rules, a padding floor and the agent name come last. Later stages
     * replace the layout params that earlier stages set on the same views. The message, photo and
     * document views are each optional.
     */
    fun styleAgentMessage(messageView: View, message: ChatMessage, isFirstMessage: Boolean, shouldShowAgentName: Boolean) {
        val headerConfig: ChatHeaderConfig = getHeaderConfig(message)
        // get ui elements for handling avatar
        val avatarBackground: View? = messageView.findViewById(R.id.agent_avatar_background)
        val avatar: ImageView? = messageView.findViewById(R.id.agent_avatar)
        val messageTextView: MarkdownTextView? = messageView.findViewById(R.id.message)
        val documentContainerView: View? = messageView.findViewById(R.id.document_container)
        val photoImageView: View? = messageView.findViewById(R.id.photo_image_view)
        val agentMessageBubbles: AgentMessageStyle? = configuration.stylesOptions?.chatStyles?.agentMessageBubbles

        // Greeting messages keep the avatar space but hide the avatar, so greeting text lines up
        // with real agent messages.
        val visibility: Int = if (message is GreetingChatMessage) View.INVISIBLE else View.VISIBLE

        if (avatarBackground != null) {
            avatarBackground.setVisibility(visibility)
            UjetViewStyler.applyAvatarBorderColor(style, headerConfig.avatarBorderColor, avatarBackground)
        }

        if (avatar != null) {
            avatar.setVisibility(visibility)
            UjetViewStyler.applyAvatarBackgroundColor(style, avatar)
            avatar.loadOrSetDefault(headerConfig.avatarUrl, headerConfig.defaultAvatarDrawable, style.colorPrimary)
        }

        // override style if border color has been set through stylesheet
        val avatarBorderColor: String? = agentMessageBubbles?.border?.color
        if (!avatarBorderColor.isNullOrEmpty() && avatarBackground != null) {
            StyleUtil.applyAvatarBorderColor(style, agentMessageBubbles?.border?.color, avatarBackground)
        }
        val borderWidth: Int? = agentMessageBubbles?.border?.width
        // The extra offset is the stylesheet border width plus 2dp. For example, with a width of 3
        // and dpToPx(2f) giving 4, widthPadding is 7.
        val widthPadding: Int = (borderWidth ?: 0) + style.dpToPx(2.toFloat()).toInt()

        // check icon position
        val iconLeftPosition: String? = agentMessageBubbles?.icon?.position?.lowercase()
        // The position is lowercased before the compare, so "Left", "LEFT" and "left" all select
        // the left layout, and a missing position does not.
        val positionLeftFlag: Boolean = iconLeftPosition == "LEFT".lowercase()
        val defaultpaddingSize: Int = getDimension(UiResourceIds.dimen.ujet_chat_message_padding)

        val iconSize: Int? = agentMessageBubbles?.icon?.size
        // This resizing runs only when the stylesheet gives both an icon size and visible set to
        // true; a null visible flag skips it.
        if (iconSize != null) {
            val isIconVisible: Boolean? = agentMessageBubbles?.icon?.visible
            if (isIconVisible == true) {
                // modify avatar layout params
                val size: Float = agentMessageBubbles?.icon?.size?.toFloat() ?: return
                val sizePx: Int = style.dpToPx(size).toInt()
                val avatarHeight: Int = getValueOrDefault(shouldShowAgentName, sizePx, 0).toInt()
                // imageSize is half the icon size in pixels. For example, with size 40 and
                // dpToPx(40f) giving 80, sizePx is 80 and imageSize is dpToPx(20f), say 40. The
                // avatar is then pulled up 40px and the content is pushed 40px toward the end, so
                // the avatar overlaps the bubble's top start corner.
                val imageSize: Int = style.dpToPx(size / 2).toInt()
                val avatarParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(sizePx, avatarHeight)
                // align the avatar with the top of the first available content view
                avatarParams.addRule(RelativeLayout.ALIGN_TOP,
                        if (messageTextView != null) R.id.message
                        else if (photoImageView != null) R.id.photo_image_view
                        else if (documentContainerView != null) R.id.document_container
                        else 0)
                // The negative top margin lifts the avatar above the top of the aligned content
                // view. The anchor is the first of message, photo or document that the layout
                // contains.
                avatarParams.topMargin = -imageSize
                avatarBackground?.setLayoutParams(avatarParams)

                // shift desired views to align with avatar
                val messageParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                messageParams.setMarginStart(imageSize)
                messageParams.addRule(RelativeLayout.BELOW, R.id.agent_name)
                messageTextView?.setLayoutParams(messageParams)

                val documentParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                // Documents and photos also move down by half the icon plus widthPadding, so the
                // bordered avatar does not cover their top edge.
                documentParams.topMargin = imageSize + widthPadding
                documentParams.setMarginStart(imageSize)
                documentContainerView?.setLayoutParams(documentParams)

                photoImageView?.let {
                    val photoImageViewLayoutParams = RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)
                    photoImageViewLayoutParams.topMargin = imageSize + widthPadding
                    photoImageViewLayoutParams.setMarginStart(imageSize)
                    // The photo fills the width, but its end margin of 120dp keeps it narrower
                    // than the row.
                    photoImageViewLayoutParams.marginEnd = style.dpToPx(120.0f).toInt()
                    photoImageView.layoutParams = photoImageViewLayoutParams
                }

                // with the icon on the left the message keeps the default start padding
                val startPadding: Int = if (positionLeftFlag) defaultpaddingSize else imageSize
                // With a right or unset position, the text gains start padding equal to the
                // overlap. With a left position, the default padding is enough because the avatar
                // sits beside the text.
                messageTextView?.setPaddingRelative(startPadding, defaultpaddingSize, defaultpaddingSize, defaultpaddingSize)
            }
        }

        // handle position left
        if (positionLeftFlag) {
            // This block runs after the resizing block and replaces the avatar, message, document
            // and photo params set there. The layout must contain agent_name here, since the
            // result is not null-checked.
            val agentName: TextView = messageView.findViewById<TextView>(R.id.agent_name)
            // With no stylesheet size, the left avatar is 20dp.
            val size: Float = agentMessageBubbles?.icon?.size?.toFloat() ?: 20.0f
            val sizePx: Int = style.dpToPx(size).toInt()
            val avatarParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(sizePx, getValueOrDefault(shouldShowAgentName, sizePx, 0).toInt())
            avatarParams.topMargin = context.resources
                    .getDimensionPixelSize(UiResourceIds.dimen.ujet_chat_message_avatar_size)
            avatarBackground?.setLayoutParams(avatarParams)

            // modify agent name layout params
            val agentNameParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            agentNameParams.addRule(RelativeLayout.END_OF, R.id.agent_avatar_background)
            agentNameParams.setMarginStart(getDimension(UiResourceIds.dimen.ujet_chat_message_avatar_size_half))
            agentName.setLayoutParams(agentNameParams)

            val messageParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            messageParams.addRule(RelativeLayout.END_OF, R.id.agent_avatar_background)
            messageParams.addRule(RelativeLayout.BELOW, R.id.agent_name)
            messageParams.setMarginStart(getDimension(UiResourceIds.dimen.ujet_chat_message_avatar_size_half))
            messageTextView?.setLayoutParams(messageParams)
            // The message and document share one params object, so both sit to the end of the
            // avatar and below the name with the same margin.
            documentContainerView?.setLayoutParams(messageParams)

            photoImageView?.let {
                val photoImageViewLayoutParams = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                photoImageViewLayoutParams.addRule(RelativeLayout.END_OF, R.id.agent_avatar_background)
                photoImageViewLayoutParams.addRule(RelativeLayout.BELOW, R.id.agent_name)
                photoImageViewLayoutParams.setMarginStart(getDimension(UiResourceIds.dimen.ujet_chat_message_avatar_size_half))
                photoImageViewLayoutParams.marginEnd = style.dpToPx(120.0f).toInt()
                photoImageView.layoutParams = photoImageViewLayoutParams
            }
        }

        val agentIconStyle: IconStyle? = agentMessageBubbles?.icon
        // A stylesheet icon marked not visible gives GONE for both avatar views, above anything
        // set earlier. A consecutive message only makes them INVISIBLE. Otherwise the visibility
        // chosen at the start stands.
        if (agentIconStyle != null && !agentIconStyle.visible) {
            avatarBackground?.setVisibility(View.GONE)
            avatar?.setVisibility(View.GONE)
        } else if (!shouldShowAgentName) {
            // this is a consecutive message from the same user and avatar should be invisible
            avatarBackground?.setVisibility(View.INVISIBLE)
            avatar?.setVisibility(View.INVISIBLE)
        }

        // keep the message padding at least as large as the default padding
        messageTextView?.setPaddingRelative(max(defaultpaddingSize, messageTextView.getPaddingStart()), max(defaultpaddingSize, messageTextView.getPaddingTop()), max(defaultpaddingSize, messageTextView.getPaddingEnd()), max(defaultpaddingSize, messageTextView.getPaddingBottom()))

        // The header's agent name is shown through updateAgentName, which reads its third and
        // fourth arguments as isFirstMessage and shouldShowAgentName.
        updateAgentName(messageView, headerConfig.agentName, shouldShowAgentName, isFirstMessage)
    }

    /**
     * Shows the resend controls for a failed message and hides them otherwise. A message still
     * Sending while the adapter is disabled is counted as failed, and its status is set to Failed
     * on the object itself.
     */
    fun bindResendButton(chatMessage: SendableChatMessage, resendButton: ImageButton, resendMessageView: TextView) {
        if ((chatMessage.messageStatus == ChatMessageStatus.Failed) || (((chatMessage.messageStatus == ChatMessageStatus.Sending) && adapter.isEnabled == false))) { // change ChatMessageStatus from Sending to Failed
            chatMessage.messageStatus = ChatMessageStatus.Failed

            resendButton.setVisibility(View.VISIBLE)
            UjetViewStyler.overrideTypeface(style, resendMessageView)
            resendMessageView.setVisibility(View.VISIBLE)

            resendButton.setImageResource(R.drawable.ujet_ic_resend)
            // A tap acts only while a click listener is set and the adapter is enabled; otherwise
            // it does nothing and the controls stay shown. The status is set to Resent and the
            // controls are hidden before the listener is called, so a rebind during the callback
            // does not show them again.
            resendButton.setOnClickListener(View.OnClickListener {
                val itemClickListener: ChatAdapter.ChatItemClickListener? = adapter.itemClickListener
                if (itemClickListener != null && adapter.isEnabled == true) {
                    resendButton.setVisibility(View.GONE)
                    resendMessageView.setVisibility(View.GONE)
                    chatMessage.messageStatus = ChatMessageStatus.Resent
                    itemClickListener.onMessageResend(chatMessage)
                }
            })
        } else {
            resendButton.setVisibility(View.GONE)
            resendMessageView.setVisibility(View.GONE)
        }
    }

    /**
     * Header data for one agent message. avatarBorderColor is a color value from UjetStyle.
     * defaultAvatarDrawable is the drawable used when avatarUrl is null or cannot be loaded.
     */
    internal data class ChatHeaderConfig(val agentName: String?, val avatarBorderColor: Int, val avatarUrl: String?, val defaultAvatarDrawable: Int)

}
