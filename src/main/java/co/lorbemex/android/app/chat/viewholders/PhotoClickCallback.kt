package co.lorbemex.android.app.chat.viewholders

import co.lorbemex.android.app.chat.ChatAdapter
import co.lorbemex.android.commons.domain.chat.message.HumanAgentPhotoChatMessage

/**
 * A tap on one photo of an agent's photo message opens that photo.
 */
internal class PhotoClickCallback(
    private val listener: ChatAdapter.ChatItemClickListener?,
    private val message: HumanAgentPhotoChatMessage
) : MediaClickedCallback {
    override fun onMediaClicked(position: Int) {
        listener?.onMessageClicked(message, position)
    }
}
