/*
 * Routes taps in the chat actions menu. Close dismisses the current bottom sheet, and each of the
 * three media buttons starts the matching smart action, tagged as chat communication. Starting a
 * smart action needs the fragment's context, so a media tap that arrives while the fragment has no
 * context does nothing.
 */
package co.lorbemex.android.app.chat

import co.lorbemex.android.app.chat.view.ChatActionsMenuView
import co.lorbemex.android.data.constant.CommunicationType
import co.lorbemex.android.smartaction.data.SmartActionType
import co.lorbemex.android.smartaction.manager.SmartActionManager

internal class ChatFragmentInitChatActionsMenuView1 internal constructor(
    private val fragment: ChatFragment
) : ChatActionsMenuView.ChatActionsMenuListener {

    override fun onCloseClick() {
        BottomSheetUtil.dismissBottomSheet()
    }

    override fun onTakePhotoClick() {
        fragment.context?.let {
            SmartActionManager.startSmartAction(
                it,
                SmartActionType.TAKE_PHOTO,
                CommunicationType.Chat
            )
        }
    }

    override fun onSelectPhotoFromLibraryClick() {
        fragment.context?.let {
            SmartActionManager.startSmartAction(
                it,
                SmartActionType.SELECT_PHOTO_FROM_LIBRARY,
                CommunicationType.Chat
            )
        }
    }

    override fun onCobrowseClick() {
        fragment.context?.let {
            SmartActionManager.startSmartAction(
                it,
                SmartActionType.COBROWSE,
                CommunicationType.Chat
            )
        }
    }
}
