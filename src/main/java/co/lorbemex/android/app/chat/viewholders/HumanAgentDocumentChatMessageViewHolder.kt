/*
 * Renders a document attachment sent by a human agent in bindDocumentMessage. It shows the
 * download icon and anchors the bubble beside it. It then styles the bubble, first with a
 * gray-tinted default drawable and then with any configured agent bubble style. Next it fills the
 * file name and a type-and-size line from the cached file. The common document setup gets a
 * callback that moves the bubble next to the progress bar and starts ChatMediaUtil's download
 * progress display. Agent grouping styles and accessibility labels are applied last.
 */
package co.lorbemex.android.app.chat.viewholders

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.R
import co.lorbemex.android.app.chat.ChatAdapterInteractor
import co.lorbemex.android.app.chat.ChatMediaUtil
import co.lorbemex.android.commons.domain.chat.message.HumanAgentDocumentChatMessage
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.commons.util.FileUtil
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.DesignUtil
import co.lorbemex.android.ui.util.StyleUtil
import java.io.File

/**
 * Unlike the plain text holder, the activity itself is handed to the parent constructor.
 */
internal class HumanAgentDocumentChatMessageViewHolder(
    adapter: ChatAdapterInteractor,
    parent: ViewGroup,
    activity: FragmentActivity,
    ujetStyle: UjetStyle,
) : DocumentChatMessageViewHolder(
    adapter,
    activity,
    ujetStyle,
    BaseChatMessageViewHolder.inflate(activity, parent, R.layout.ujet_view_chat_message_human_agent_document)
) {
    fun bindDocumentMessage(
        message: HumanAgentDocumentChatMessage,
        isFirstInGroup: Boolean,
        isLastInGroup: Boolean,
        showTimestamp: Boolean
    ) {
        val container = itemView.findViewById<View>(R.id.document_container)
        val bubblesStyle = configuration.stylesOptions?.chatStyles?.agentMessageBubbles
        // These defaults feed only applyDefaultStyle: the virtual-agent bubble drawable and a
        // light gray tint.
        val defaultBackground = ContextCompat.getDrawable(context, R.drawable.ujet_chat_message_background_virtual_agent)
        val defaultColor = DesignUtil.getColor(context, co.lorbemex.android.ui.UiResourceIds.color.ujet_gray_light)
        // A configured cornerRadius string is used as is; otherwise 10 dp is converted by
        // DesignUtil.dpToPx and turned into a string.
        val defaultRadius = bubblesStyle?.cornerRadius ?: DesignUtil.dpToPx(context, 10).toString()
        val mediaFile = message.mediaFile

        ChatMediaUtil.showDownloadIcon(itemView)

        // Keep the bubble at the start side of the download icon
        itemView.findViewById<RelativeLayout>(R.id.document_container)?.let {
            // New params replace any earlier ones, including the progress-bar anchor set by the
            // download callback, so every bind restores the bubble to the icon's start side.
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.START_OF, R.id.download_attachment_icon)
            it.layoutParams = params
        }

        // No extra layout params are passed for the default style, and the radius given here falls
        // back to 10 dp when none is configured.
        StyleUtil.applyDefaultStyle(
            context = context,
            ujetStyle = style,
            containerLayout = container,
            backgroundColorName = bubblesStyle?.backgroundColor,
            radiusValue = defaultRadius,
            borderStyle = bubblesStyle?.border,
            drawable = defaultBackground,
            tintIntValue = defaultColor,
            paramsForeDefaultStyle = null
        )
        // The custom style pass gets the raw configured cornerRadius, which may be null, not the
        // defaultRadius computed above.
        StyleUtil.updateBackgroundStyle(container, bubblesStyle?.backgroundColor, bubblesStyle?.cornerRadius, bubblesStyle?.border)

        val fileNameTextView = itemView.findViewById<TextView>(R.id.file_name)
        UjetViewStyler.styleRemoteChatText(style, fileNameTextView)

        val fileDescTextView = itemView.findViewById<TextView>(R.id.file_description)
        // The description view is optional in the layout, and when it is absent the type and size
        // line is skipped.
        if (fileDescTextView != null) {
            UjetViewStyler.styleRemoteChatText(style, fileDescTextView)
            // The extension is the text after the last dot of the cache path, in upper case. For
            // example, a cached "report.pdf" gives "PDF (" + FileUtil's size + ")". A null path
            // gives an empty extension and "0 B", so the text reads " (0 B)".
            val file = mediaFile.cacheFilePath?.let { File(it) }
            val fileExtension = file?.extension?.uppercase().orEmpty()
            val fileSize = file?.let {
                FileUtil.formatFileSize(it)
            } ?: "0 B"

            fileDescTextView.text = "$fileExtension ($fileSize)"
            // These run after styleRemoteChatText, so the tertiary style and the typeface override
            // win on the description.
            UjetViewStyler.styleTertiaryText(style, fileDescTextView)
            UjetViewStyler.overrideTypeface(style, fileDescTextView)
        }

        // The trailing lambda is the action handed to the common document setup, and it captures
        // this bind's message and mediaFile.
        setupDocumentViewCommonAttributes(
            itemView,
            message,
            message.agentName,
            isFirstInGroup,
            isLastInGroup,
            showTimestamp
        ) {
            // While downloading, the bubble sits at the start side of the progress bar
            itemView.findViewById<RelativeLayout>(R.id.document_container)?.let {
                // Re-anchoring to progressBar swaps out the icon anchor set earlier in this bind.
                val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.addRule(RelativeLayout.START_OF, R.id.progressBar)
                it.layoutParams = params
            }

            // The single document is wrapped in a one-element list, with the row's adapterPosition
            // as the index and "document" as the media type.
            ChatMediaUtil.showDownloadProgress(
                itemView = itemView,
                themeColor = style.colorPrimary,
                itemClickListener = adapter.itemClickListener,
                mediaFiles = arrayListOf(mediaFile),
                index = adapterPosition,
                mediaType = "document"
            )
        }
        styleAgentMessage(itemView, message, isFirstInGroup, isLastInGroup)

        val contentDescription = context.getString(R.string.ujet_chat_human_agent)
        val type = context.getString(R.string.ujet_chat_type_document)

        // Unlike text rows, the document bubble container is used as the main container, and the
        // document type string is added with isFileHavingText set.
        AccessibilityUtil.addChatUserRole(
            userRole = contentDescription,
            mainContainer = container,
            textView = fileNameTextView,
            timestamp = itemView.findViewById<TextView>(R.id.timestamp),
            documentType = type,
            isFileHavingText = true,
            key = adapterPosition
        )
    }
}
