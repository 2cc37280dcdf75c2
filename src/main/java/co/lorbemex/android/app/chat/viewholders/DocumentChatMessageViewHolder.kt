/*
 * Binds the parts shared by every document-style chat bubble: a tap on the container opens the
 * attached media file, the file name is filled in and styled, and the file icon is tinted by media
 * type and dark mode. Subclasses inflate their own layouts and call
 * setupDocumentViewCommonAttributes from their bind step, after their own bubble styling.
 * Timestamp, download button and agent name are handed to inherited helpers or to ChatMediaUtil.
 */
package co.lorbemex.android.app.chat.viewholders

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.R
import co.lorbemex.android.app.chat.ChatAdapterInteractor
import co.lorbemex.android.app.chat.ChatMediaUtil
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.commons.domain.chat.message.DocumentChatMessage
import co.lorbemex.android.ui.UiResourceIds
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler

internal abstract class DocumentChatMessageViewHolder(
    adapter: ChatAdapterInteractor,
    activity: FragmentActivity,
    ujetStyle: UjetStyle,
    itemView: View
) : ChatMessageViewHolder(adapter, activity, ujetStyle, itemView) {

    /**
     * Binds one document message into the given view. onDownloadIconClicked defaults to a no-op.
     * agentName, groupedMessages and showAvatar are used only by updateAgentName at the end.
     */
    fun setupDocumentViewCommonAttributes(
        view: View,
        message: DocumentChatMessage,
        agentName: String?,
        groupedMessages: Boolean,
        showAvatar: Boolean,
        showTimestamp: Boolean,
        onDownloadIconClicked: () -> Unit = {}
    ) {
        val documentContainer = view.findViewById<View>(R.id.document_container)
        // setOnClickListener replaces any earlier listener, so a recycled view opens the file of
        // the message bound most recently.
        documentContainer.setOnClickListener {
            openMedia(message.mediaFile)
        }

        val fileName = view.findViewById<TextView>(R.id.file_name)
        // When the layout has no file_name view, the text, colour, typeface and layout listener
        // are all skipped.
        fileName?.let { textView ->
            textView.text = message.mediaFile.filename
            textView.setTextColor(style.remoteMessageTextColor)
            UjetViewStyler.overrideTypeface(style, textView)
            val viewTreeObserver = textView.viewTreeObserver
            // The listener gets the text view and the message, and it is called on later global
            // layout passes of this view tree.
            viewTreeObserver.addOnGlobalLayoutListener(
                FileNameLayoutListener(
                    textView, message
                )
            )
        }

        bindTimestamp(view, message, showTimestamp)

        val fileIcon = view.findViewById<ImageView>(R.id.file_icon)
        var imageIconColor: Int
        // Picks a colour resource id, not a colour value. Each media type has a light and a dark
        // variant chosen by style.isDarkModeEnabled. TXT and CSV share the text colour, and every
        // other type falls through to the generic colour.
        when (message.mediaFile.type) {
            MediaFile.Type.Audio ->
                imageIconColor = if (style.isDarkModeEnabled) {
                    UiResourceIds.color.ujet_document_audio_icon_dark
                } else {
                    UiResourceIds.color.ujet_document_audio_icon
                }
            MediaFile.Type.Doc ->
                imageIconColor = if (style.isDarkModeEnabled) {
                    UiResourceIds.color.ujet_document_word_icon_dark
                } else {
                    UiResourceIds.color.ujet_document_word_icon
                }
            MediaFile.Type.Excel ->
                imageIconColor = if (style.isDarkModeEnabled) {
                    UiResourceIds.color.ujet_document_excel_icon_dark
                } else {
                    UiResourceIds.color.ujet_document_excel_icon
                }
            MediaFile.Type.PDF ->
                imageIconColor = if (style.isDarkModeEnabled) {
                    UiResourceIds.color.ujet_document_pdf_icon_dark
                } else {
                    UiResourceIds.color.ujet_document_pdf_icon
                }
            MediaFile.Type.PPT ->
                imageIconColor = if (style.isDarkModeEnabled) {
                    UiResourceIds.color.ujet_document_power_point_icon_dark
                } else {
                    UiResourceIds.color.ujet_document_power_point_icon
                }
            MediaFile.Type.Video ->
                imageIconColor = if (style.isDarkModeEnabled) {
                    UiResourceIds.color.ujet_document_video_icon_dark
                } else {
                    UiResourceIds.color.ujet_document_video_icon
                }
            MediaFile.Type.TXT, MediaFile.Type.CSV ->
                imageIconColor = if (style.isDarkModeEnabled) {
                    UiResourceIds.color.ujet_document_text_icon_dark
                } else {
                    UiResourceIds.color.ujet_document_text_icon
                }
            else ->
                imageIconColor = if (style.isDarkModeEnabled) {
                    UiResourceIds.color.ujet_document_generic_icon_dark
                } else {
                    UiResourceIds.color.ujet_document_generic_icon
                }
        }

        val imageColor = ContextCompat.getColor(context, imageIconColor)
        // The disabled spec must come first, because ColorStateList uses the first matching state
        // set and the empty set matches every state. The dimmed alpha is (0.3 * 255).toInt() = 76,
        // truncated from 76.5.
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf()
        )
        // Disabled state uses a dimmed version of the icon color
        val colors = intArrayOf(
            ColorUtils.setAlphaComponent(imageColor, (.3f * 255).toInt()),
            imageColor
        )
        val iconTintList = ColorStateList(states, colors)
        fileIcon.imageTintList = iconTintList

        // The drawable comes from message.thumbnail, and the tint list set above colours it.
        fileIcon.setImageResource(message.thumbnail)

        val downloadButton = view.findViewById<ImageView>(R.id.download_attachment_icon)
        ChatMediaUtil.setupDownloadIconClickListener(downloadButton, style, onDownloadIconClicked)
        updateAgentName(view, agentName, showAvatar, groupedMessages)
    }
}
