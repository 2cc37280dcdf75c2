package co.lorbemex.android.app.chat.viewholders

import co.lorbemex.android.app.chat.ChatAdapter
import co.lorbemex.android.commons.domain.chat.message.HumanAgentVideoChatMessage

/**
 * A tap on one video of an agent's video message opens that video.
 */
internal class AttachmentClickCallback(
    private val listener: ChatAdapter.ChatItemClickListener?,
    private val message: HumanAgentVideoChatMessage
) : MediaClickedCallback {
    override fun onMediaClicked(position: Int) {
        listener?.onMessageClicked(message, position)
    }
}
