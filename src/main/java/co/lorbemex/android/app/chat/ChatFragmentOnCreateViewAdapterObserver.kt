/*
 * Reacts to each full change of the chat message adapter. It refreshes the quick replies and, when
 * a started chat is live, scrolls to the newest message. It then clears the one-shot form flags.
 */
package co.lorbemex.android.app.chat

import androidx.recyclerview.widget.RecyclerView

internal class ChatFragmentOnCreateViewAdapterObserver(
    private val fragment: ChatFragment
) : RecyclerView.AdapterDataObserver() {

    override fun onChanged() {
        fragment.updateQuickReplyButtons()
        if (!fragment.chatEnded && !fragment.historyRequested && !fragment.isFormSubmitted
            && !fragment.isWebFormShown
        ) {
            // A running chat follows its newest message, the list's last position.
            fragment.chatService?.let {
                if (it.chatStarted) {
                    fragment.scrollToBottom()
                }
            }
        }
        // Both flags suppress scrolling for one change only and are cleared whichever branch ran.
        fragment.isFormSubmitted = false
        fragment.isWebFormShown = false

        if (fragment.configuration.historyEnabled && !fragment.active) {
            val service = fragment.chatService
            fragment.setFormVisibility(service != null && service.endUserMessaged && service.agentMessaged)
        }
        fragment.messageList?.run {
            viewTreeObserver?.apply {
                // Each change attaches a new pre-draw listener, which removes itself on the next
                // draw.
                addOnPreDrawListener(ChatFragmentOnCreateViewPreDrawListener(fragment))
            }
        }
    }
}
