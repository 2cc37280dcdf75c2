/*
 * Declares the callbacks through which chat state changes, incoming messages and UI requests reach
 * the chat screen; the interface holds no state and sets no call order of its own.
 */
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
 * Listener for chat events and UI updates. The chat service reports the chat's state through it;
 * the chat screen's presenter implements it.
 */
internal interface ChatListener {

    fun getFragmentManager(): FragmentManager?

    fun getCoBrowseUI(): CoBrowseUI?

    fun getRootView(): View?

    fun showEndConversation()

    fun sendSmartActionInputText()

    fun showBiometricsVerification()

    fun showConnecting()

    fun hideBottomSheet()

    fun onChatCreated(chat: Chat)

    fun onChatLoaded(chat: Chat)

    fun onChatWaiting(chat: Chat)

    /**
     * The agent may be null here, as in onChatUpdated and onChatFinished.
     */
    fun onChatConnected(chat: Chat, agent: Agent?)

    fun onChatUpdated(chat: Chat, agent: Agent?)

    /**
     * Unlike the other chat callbacks that pass an agent, this one always receives a non-null
     * agent.
     */
    fun onAgentUpdated(chat: Chat, agent: Agent)

    fun onChatFinished(chat: Chat, agent: Agent?)

    fun onChatDisconnected()

    fun onChatFailed(message: String)

    fun onConnectionError(message: String)

    /**
     * The message may be null, so implementations must handle a missing text alongside the integer
     * code.
     */
    fun onChatEntryFailed(int: Int, message: String?)

    /**
     * Being vararg, this may be called with any number of messages, including none.
     */
    fun onMessagesReceived(vararg chatMessages: ChatMessage)

    fun onTransferStateChanged(state: TransferState)

    fun onVirtualAgentSettingsUpdated(virtualAgentSettings: VirtualAgentSettings?, chat: Chat)

    fun showCheckIn(screen: CheckInScreen)

    fun showMessage(message: String)

    fun showStringRes(index: Int)

    fun showQueuedMessage()

    fun setRefreshing(isLoading: Boolean)

    /**
     * The two flags are separate, so the input can be visible while it is disabled.
     */
    fun setInputVisibility(isEnabled: Boolean, isVisible: Boolean)

    fun disableVoice()

    fun enableVoice()

    fun hideSpinner()

    fun finish()
}
