/*
 * Handles the answer from the end-chat confirmation dialog. The secondary and dismiss results do
 * nothing. The primary result either hands the session to the post-session flow, with a transfer
 * status taken from stored preferences, or ends the chat as the end user. In both cases it then
 * dismisses the bottom sheet.
 */
package co.lorbemex.android.app.chat

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentResultListener
import co.lorbemex.android.app.common.BasicAlertDialogFragment
import co.lorbemex.android.app.common.UjetAlertActionResult
import co.lorbemex.android.data.constant.ChatStatus
import co.lorbemex.android.data.constant.PostSessionTransferStatus

internal class EndChatConfirmationResultListener(
    private val fragmentManager: FragmentManager,
    private val requestKey: String,
    private val fragment: ChatFragment
) : FragmentResultListener {

    override fun onFragmentResult(requestKey: String, result: Bundle) {
        // The listener is removed on the first result, so each request key is used only once.
        fragmentManager.clearFragmentResultListener(this.requestKey)
        when (BasicAlertDialogFragment.getResult(result)) {
            UjetAlertActionResult.SECONDARY -> Unit
            UjetAlertActionResult.PRIMARY -> {
                var result = false
                fragment.chatPresenter?.let {
                    val isPostSessionFlowRequired =
                        it.localRepository.rateRepository.preferences.getBoolean(
                            "co.lorbemex.android.post_session.required",
                            false
                        )
                    // A queued chat skips the post-session path even when the preferences require
                    // it.
                    if (isPostSessionFlowRequired && fragment.chatPresenter?.chatStatus != ChatStatus.Queued) {
                        // If opt-in is required, the status stays Ready for the user to choose.
                        // Otherwise the input is shown and the transfer starts as InProgress.
                        val postSessionStatus = if (fragment.chatPresenter?.localRepository
                                ?.rateRepository?.preferences
                                ?.getBoolean("co.lorbemex.android.post_session.opt_in_required", false) == true
                        ) {
                            PostSessionTransferStatus.Ready
                        } else {
                            fragment.setInputVisibility(true, true)
                            PostSessionTransferStatus.InProgress
                        }
                        fragment.chatService?.let {
                            it.chatManager?.updatePostSessionTransferStatus(postSessionStatus, false)
                        }
                        result = true
                    }
                }
                // result stays false when the presenter is null or the post-session path did not
                // apply, and the chat is then ended directly.
                if (!result) {
                    fragment.chatPresenter?.endChat("end_user")
                }
                BottomSheetUtil.dismissBottomSheet()
            }
            UjetAlertActionResult.DISMISS -> Unit
        }
    }
}
