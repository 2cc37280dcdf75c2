package co.lorbemex.android.app.chat.viewholders

import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.R
import co.lorbemex.android.app.chat.ChatAdapterInteractor
import co.lorbemex.android.ui.style.UjetStyle

/**
 * View holder for a photo sent by a virtual agent; ChatAdapter loads and styles it.
 */
internal class VirtualAgentPhotoChatMessageViewHolder(
    adapter: ChatAdapterInteractor,
    parent: ViewGroup,
    activity: FragmentActivity,
    ujetStyle: UjetStyle
) : ChatMessageViewHolder(
    adapter,
    activity.applicationContext,
    ujetStyle,
    BaseChatMessageViewHolder.inflate(activity, parent, R.layout.ujet_view_chat_message_virtual_agent_photo)
)
