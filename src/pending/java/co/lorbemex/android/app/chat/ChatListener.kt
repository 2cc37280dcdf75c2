package co.lorbemex.android.app.chat

import android.view.View
import androidx.fragment.app.FragmentManager
import co.lorbemex.android.commons.domain.agent.Agent
import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage
import co.lorbemex.android.data.model.Chat
import co.lorbemex.android.data.model.VirtualAgentSettings
import co.lorbemex.android.service.chat.checkin.CheckInScreen
import co.lorbemex.android.smartaction.ui.cobrowse.CoBrowseUI

/**
 * Listener for chat events and UI updates.
 */
internal interface ChatListener {

    fun getFragmentManager(): FragmentManager

    fun onHideKeyboard()

    fun onCallClicked()

    fun onVideoClicked()

    fun onLocationClicked()

    fun onAttachClicked()

    fun onCheckInScreen(checkInScreen: CheckInScreen)

    /**
     * Input and send are separate flags, so either may be enabled while the other is not.
     */
    fun setInputEnabled(inputEnabled: Boolean, sendEnabled: Boolean)

    fun onAgentAssigned(
        chat: Chat,
        agent: Agent
    )

    fun onVirtualAgentStarted(
        virtualAgentSettings: VirtualAgentSettings,
        chat: Chat
    )

    fun onTransferStateChanged(transferState: TransferState)

    fun onRetry()

    fun onRefresh()

    fun onChatSelected(chat: Chat)

    fun onAgentChanged(
        chat: Chat,
        agent: Agent
    )

    fun onChatEnded(chat: Chat)

    fun onChatTransferred(
        chat: Chat,
        agent: Agent
    )

    /**
     * Unlike the other chat callbacks, the chat passed here may be null.
     */
    fun onChatUpdated(chat: Chat?)

    fun onAgentRemoved(
        chat: Chat,
        agent: Agent
    )

    /**
     * textResId is a string resource id, and agentName may be null.
     */
    fun showMessage(
        textResId: Int,
        agentName: String?
    )

    fun showError(error: String)

    fun showToast(text: String)

    /**
     * This may return null, so callers must check before using the view.
     */
    fun getRootView(): View?

    fun onScrollToBottom()

    fun onSelectionChanged(selectedItemCount: Int)

    fun onViewReady()

    fun onSmartActionShown()

    /**
     * Being vararg, it takes any number of messages in one call, including none.
     */
    fun sendMessages(vararg messages: ChatMessage)

    fun onTextChanged(text: String)

    fun onEndChat()

    fun setLoading(loading: Boolean)

    fun getCoBrowseUI(): CoBrowseUI
}
