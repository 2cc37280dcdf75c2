package co.lorbemex.android.app.chat.viewholders

import android.view.ViewTreeObserver
import android.widget.TextView
import co.lorbemex.android.app.chat.ChatMediaUtil
import co.lorbemex.android.commons.domain.chat.message.DocumentChatMessage

/**
 * Once the file name view is laid out, shortens the name to its width, keeping the extension.
 * Runs once and then removes itself.
 */
internal class FileNameLayoutListener(
    private val textView: TextView,
    private val message: DocumentChatMessage
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        textView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val fileName = message.mediaFile.filename ?: return
        val maxWidth = textView.width - textView.paddingStart - textView.paddingEnd
        if (maxWidth > 0) {
            textView.text = ChatMediaUtil.truncateFilename(fileName, maxWidth, textView)
        }
    }
}
