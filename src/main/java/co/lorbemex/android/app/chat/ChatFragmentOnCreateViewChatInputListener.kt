/*
 * Bridges the chat input bar to the fragment and its presenter. Text edits save a draft and drive
 * the typing-started and typing-stopped events. Sends and previews go to the chat service
 * interactor, and the actions icon opens the actions menu as a bottom sheet. Several bar
 * properties read and write fields on the fragment's chat service directly. Any call that needs
 * the presenter or the service is skipped while that object is null.
 */
package co.lorbemex.android.app.chat

import co.lorbemex.android.commons.domain.chat.message.QuickReplyButton
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentQuickReplyButtonsChatMessage
import co.lorbemex.android.ui.widgets.ChatInputBarLayout

internal class ChatFragmentOnCreateViewChatInputListener(
    private val fragment: ChatFragment,
    private val chatInputBar: ChatInputBarLayout
) : ChatInputBarLayout.ChatInputBarListener {

    override fun onQuickReplyClicked(
        lastMessage: VirtualAgentQuickReplyButtonsChatMessage?,
        quickReply: QuickReplyButton?
    ) {
        // A quick reply needs both arguments, so a missing one makes the click a no-op.
        if (lastMessage == null || quickReply == null) return
        // Only a nonzero bottom padding is reset to 0, and the left, top and right padding are
        // kept.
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

    override val isChatPreviewAvailable: Boolean?
        get() = fragment.chatPresenter?.chatPreviewEnabled

    override fun onSetChatInput(text: String?) {
        // Null text counts as an empty string, so clearing the field saves an empty draft and
        // reports typing stopped.
        val input = text ?: ""
        fragment.inputText = input
        fragment.chatPresenter?.apply {
            chatServiceInteractor.saveDraft(input)
            // Empty input cancels the pending typing-stopped task and reports typing stopped.
            // Non-empty input cancels any earlier task before scheduling a new one, so at most one
            // stays pending.
            if (input.isEmpty()) {
                typingStoppedTask?.cancel()
                chatServiceInteractor.onTypingStopped()
            } else {
                chatServiceInteractor.onTypingStarted()
                typingStoppedTask?.cancel()
                scheduleTypingStoppedEvent()
            }
        }
    }

    override fun onChatActionsMenuIconClicked() {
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

    // Reads 0 while chatService is null, and the setter then drops the value.
    override var textCountPerLine: Int
        get() = fragment.chatService?.eventCounter ?: 0
        set(lines) {
            fragment.chatService?.eventCounter = lines
        }

    // Reads false while chatService is null, and the setter is likewise a no-op then.
    override var actionIconAlignment: Boolean
        get() = fragment.chatService?.pendingChatFlag ?: false
        set(isAlign) {
            fragment.chatService?.pendingChatFlag = isAlign
        }

    override fun onChatMessageSend(message: String?) {
        // A null message is dropped here, while a null preview below is still passed to the
        // interactor.
        if (message == null) return
        fragment.chatPresenter?.run {
            chatServiceInteractor.sendChatMessage(message)
        }
    }

    override fun onSendChatMessagePreview(ongoingInputMessage: String?) {
        fragment.chatPresenter?.run {
            chatServiceInteractor.sendMessagePreview(ongoingInputMessage)
        }
    }
}
