package co.lorbemex.android.app.chat

import co.lorbemex.android.commons.domain.chat.message.QuickReplyButton
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentQuickReplyButtonsChatMessage
import co.lorbemex.android.ui.widgets.ChatInputBarLayout

class ChatFragmentOnCreateViewChatInputListener(
    private val fragment: ChatFragment,
    private val chatInputBar: ChatInputBarLayout
) : ChatInputBarLayout.ChatInputBarListener {

    override fun onQuickReplyClicked(
        lastMessage: VirtualAgentQuickReplyButtonsChatMessage,
        quickReply: QuickReplyButton
    ) {
        // Clears the message list's bottom padding before the reply is handled. A list whose
        // bottom padding is already zero is left untouched.
        fragment.messageList?.takeIf { it.paddingBottom != 0 }?.let {
            it.setPadding(
                it.paddingLeft,
                it.paddingTop,
                it.paddingRight,
                0
            )
        }
        fragment.onQuickReplyClicked(lastMessage, quickReply)
    }

    /**
     * Returns null, not false, when no presenter exists.
     */
    override fun isChatPreviewAvailable(): Boolean? {
        return fragment.chatPresenter?.chatPreviewEnabled
    }

    override fun onSetChatInput(input: String) {
        fragment.chatPresenter?.apply {
            // The draft is saved on every change, including when the input is empty.
            chatServiceInteractor.saveDraft(input)
            // Empty input cancels the pending typing-stopped task and calls requestTransfer.
            // Non-empty input cancels any earlier task before scheduling a new one, so at most one
            // stays pending.
            if (input.isEmpty()) {
                typingStoppedTask?.cancel()
                chatServiceInteractor.requestTransfer()
            } else {
                chatServiceInteractor.resetSession()
                typingStoppedTask?.cancel()
                scheduleTypingStoppedEvent()
            }
        }
    }

    override fun onChatActionsMenuIconClicked() {
        // Nothing is shown while actionsMenuView is null.
        fragment.actionsMenuView?.let {
            BottomSheetUtil.addBottomSheet(
                chatInputBar.context,
                fragment.bottomSheetContainer,
                it,
                fragment.bottomSheetListener
            )
        }
    }

    override fun showEscalateConfirmation() =
        fragment.showEscalateDialog()

    override fun getTextCountPerLine(): Int {
        // Returns 0 while chatService is null, and the matching setter then drops the value.
        return fragment.chatService?.eventCounter ?: 0
    }

    override fun setTextCountPerLine(lines: Int) {
        fragment.chatService?.eventCounter = lines
    }

    override fun getActionIconAlignment(): Boolean {
        // Returns false while chatService is null, and the setter is likewise a no-op then.
        return fragment.chatService?.pendingChatFlag ?: false
    }

    override fun setActionIconAlignment(isAlign: Boolean) {
        fragment.chatService?.pendingChatFlag = isAlign
    }

    override fun onChatMessageSend(message: String) {
        fragment.chatPresenter?.run {
            chatServiceInteractor.isSendable(message)
        }
    }

    override fun onSendChatMessagePreview(ongoingInputMessage: String) {
        fragment.chatPresenter?.run {
            chatServiceInteractor.setAgentName(ongoingInputMessage)
        }
    }
}
