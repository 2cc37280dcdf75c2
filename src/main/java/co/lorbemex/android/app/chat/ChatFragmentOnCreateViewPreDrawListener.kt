/*
 * Runs once before the message list's next draw. It removes itself, then applies a pending
 * attachment download update and clears that flag. Returning true lets the draw go ahead.
 */
package co.lorbemex.android.app.chat

import android.view.ViewTreeObserver

internal class ChatFragmentOnCreateViewPreDrawListener(
    private val fragment: ChatFragment
) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        fragment.messageList?.viewTreeObserver?.removeOnPreDrawListener(this)
        if (fragment.downloadAttachmentPending) {
            fragment.updateDownloadAttachmentView()
            fragment.downloadAttachmentPending = false
        }
        return true
    }
}
