/*
 * Handles the chat options menu. Close dismisses the bottom sheet, download transcript goes to the
 * fragment, and end chat either ends the chat at once or asks first. When the button shows the
 * exit label, the presenter ends the chat directly. Otherwise a confirmation dialog opens in the
 * child fragment manager, and its answer returns to EndChatConfirmationResultListener under a
 * one-time request key.
 */
package co.lorbemex.android.app.chat

import co.lorbemex.android.R
import co.lorbemex.android.app.chat.view.ChatOptionsMenuView
import co.lorbemex.android.app.common.BasicAlertDialogFragment
import java.util.UUID

internal class ChatFragmentInitChatOptionsMenuView1 internal constructor(
    private val fragment: ChatFragment
) : ChatOptionsMenuView.ChatMenuOptionsListener {

    override fun onCloseClicked() {
        BottomSheetUtil.dismissBottomSheet()
    }

    override fun onEndChatClicked() {
        // The choice depends on the button's displayed text. A null menu view matches no label and
        // so falls to the confirmation branch.
        when (fragment.optionsMenuView?.getEndChatButtonText()) {
            fragment.getString(R.string.ujet_chat_exit) -> {
                fragment.chatPresenter?.endChat("end_user")
            }
            else -> {
                fragment.context?.run {
                    val title = getString(R.string.ujet_chat_end)
                    val message = getString(R.string.ujet_chat_end_dialog)
                    val positiveButton = getString(R.string.ujet_common_end)
                    val negativeButton = getString(R.string.ujet_common_cancel)

                    val dialog = BasicAlertDialogFragment.newInstance(
                        title,
                        message,
                        positiveButton,
                        negativeButton,
                        33
                    )
                    fragment.childFragmentManager.let { fragmentManager ->
                        if (fragmentManager.findFragmentByTag("EndChatConfirmationDialog") == null) {
                            // A fresh random key for each dialog means only the listener
                            // registered below receives this dialog's result.
                            val requestKey = UUID.randomUUID().toString()
                            dialog.arguments = dialog.arguments.apply {
                                this?.putString("ARG_REQUEST_KEY", requestKey)
                            }

                            fragmentManager.setFragmentResultListener(
                                requestKey, fragment, EndChatConfirmationResultListener(
                                    fragmentManager,
                                    requestKey,
                                    fragment
                                )
                            )

                            dialog.showNow(fragmentManager, "EndChatConfirmationDialog")
                        }
                    }
                }
            }
        }
    }

    override fun onDownloadTranscriptClicked() {
        fragment.downloadTranscript(false, -1)
    }
}
