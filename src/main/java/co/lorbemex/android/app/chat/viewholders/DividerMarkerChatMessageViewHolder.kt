/*
 * Holder for a divider marker row in the chat list; it only inflates the divider layout and hands
 * it, with the adapter, activity and style, to ChatMessageViewHolder, adding no binding of its
 * own.
 */
package co.lorbemex.android.app.chat.viewholders

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.R
import co.lorbemex.android.app.chat.ChatAdapterInteractor
import co.lorbemex.android.ui.style.UjetStyle

internal class DividerMarkerChatMessageViewHolder(
    adapter: ChatAdapterInteractor,
    parent: ViewGroup,
    context: FragmentActivity,
    ujetStyle: UjetStyle
) : ChatMessageViewHolder(
    adapter,
    context,
    ujetStyle,
    BaseChatMessageViewHolder.inflate(context as Context, parent, R.layout.ujet_view_chat_divider_marker)
)
