package co.lorbemex.android.app.chat

import androidx.fragment.app.FragmentManager

import co.lorbemex.android.app.chat.data.ChatMessageDataSource
import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView
import co.lorbemex.android.service.chat.checkin.CheckInScreen
import co.lorbemex.android.smartaction.ui.cobrowse.CoBrowseUI
import co.lorbemex.android.smartaction.ui.verification.BiometricsVerification

import java.io.File

/**
 * Groups the View and Presenter interfaces of the chat screen.
 */
internal class ChatContract {

    interface View : BaseView {

        /**
         * Send menu state for chat menu
         * @param enabled indicates if the user can send new chat requests
         * @param canEndChat indicates if the user can end current chat
         * @param isUnassigned indicates if the user is not assigned to any chat queue
         */
        fun setMenuState(enabled: Boolean, canEndChat: Boolean, isUnassigned: Boolean)

        /**
         * Set data source for array adapter.
         *
         * @param dataSource data source to set
         */
        fun setDataSource(dataSource: ChatMessageDataSource)

        /**
         * Show an error message in the view.
         *
         * @param message message to show.
         */
        fun showError(message: String)

        /**
         * Show information to the user.
         * @param message message to show.
         */
        fun showInfo(message: String)

        /**
         * Show simple toast.
         *
         * @param message message to show.
         */
        fun showToast(message: String?)

        /**
         * Show alert dialog with given params.
         *
         * @param title dialog title.
         * @param message dialog message.
         */
        fun showAlert(title: String, message: String)

        /**
         * Show resource string.
         *
         * @param resId resource id.
         */
        fun showStringRes(resId: Int)

        /**
         * Show message on toolbar.
         *
         * @param message message to show.
         */
        fun showTitle(message: String)

        /**
         * Show subtitle message on toolbar
         *
         * @param message message to show.
         */
        fun showSubtitle(message: String)

        /**
         * Show connecting state.
         */
        fun showConnecting()

        /**
         * Show the input field is waiting for agent to connect.
         */
        fun showQueuedMessage()

        /**
         * Show a warning message.
         */
        fun showWarning(message: String?)

        /**
         * Hookup to set hint text on input field.
         *
         * @param hint The hint text.
         */
        fun setHint(hint: String)

        /**
         * Show offline state.
         */
        fun showOffline()

        /**
         * Show dialog in the chat window.
         *
         * @param title dialog title.
         * @param message dialog message.
         * @param positiveButtonText text to show in positive button of the dialog.
         */
        fun showDialog(title: String, message: String, positiveButtonText: String)

        /**
         * Hide dialog.
         */
        fun dismissDialog()

        /**
         * Called when empty state needs to be shown.
         */
        fun showEmptyState()

        /**
         * Hide keyboard.
         */
        fun hideKeyboard()

        /**
         * Scroll recyclerview to bottom.
         */
        fun scrollToBottom()

        /**
         * Scroll to given position.
         *
         * @param position position to scroll to.
         */
        fun scrollToPosition(position: Int)

        /**
         * Get text in input field.
         *
         * @return text in the input field.
         */
        fun getInputText(): String

        /**
         * Show connection lost error and retry button.
         */
        fun showRetry()

        /**
         * Show check-in button.
         *
         * @param checkInScreen data to configure check in.
         */
        fun showCheckIn(checkInScreen: CheckInScreen)

        /**
         * Bind online status to the view.
         */
        fun setOnlineStatus(afterHours: Boolean, status: String?)

        /**
         * Show end conversation button.
         */
        fun showEndConversation()

        /**
         * Clear input field.
         */
        fun clearInput()

        /**
         * Bind unread message count to the view.
         *
         * @param unreadCount unread message count.
         */
        fun showBadge(unreadCount: String, unreadMessageCount: Int)

        /**
         * When user press recording view to cancel.
         *
         * @param isCancelled True for recording cancelled; False for recording stopped properly.
         */
        fun setRecordingState(isCancelled: Boolean)

        /**
         * Set audio muted state.
         */
        fun setMuted(isAudioMuted: Boolean)

        /**
         * Maximum chat message length.
         *
         * @param length maximum length.
         */
        fun setMaxLength(length: Int)

        /**
         * Show or hide loading view.
         */
        fun setSpinnerVisible(visible: Boolean)

        /**
         * Receives the extension as a separate string alongside the file.
         */
        fun showFileAttachment(extension: String?, mediaFile: File?)

        fun showBiometricsVerification(verification: BiometricsVerification)

        /**
         * Hide attachments menu.
         */
        fun hideAttachments()

        /**
         * Show attachments menu.
         */
        fun showAttachments()

        /**
         * Show progress indicator.
         *
         * @param visibility is progress visible or not.
         */
        fun setProgressVisible(visibility: Boolean)

        /**
         * Show or hide to SwipeRefreshLayout
         */
        fun setRefreshing(refresh: Boolean)

        /**
         * Show or hide cobrowse Ui
         */
        fun setCoBrowseVisible(visible: Boolean)

        fun setToolbarVisible(toolbarVisibility: Boolean)

        fun setChatEnabled(isEnabled: Boolean)

        fun showEndScreen()

        fun setInputVisibility(visibility: Boolean, email: Boolean)

        fun getCoBrowseUI(): CoBrowseUI

        /**
         * Fully qualified because the nested interface is itself named View.
         */
        fun getRootView(): android.view.View?

        fun openUrl(url: String?)

        fun hideBottomSheet()

        fun getFragmentManager() : FragmentManager?

        fun setAttachButtonVisible(visible: Boolean)

        fun setLoadingVisibility(visibility: Int)

        fun setStatusBarColor(color: Int)

        fun setEditable(editable: Boolean)

        fun setSwipeEnabled(enabled: Boolean)

        fun finish()

        fun requestPermissions()

        fun setCameraEnabled(isEnabled: Boolean)

        fun setVoiceEnabled(isEnabled: Boolean)

        fun setSendEnabled(enabled: Boolean)

        fun setEndChatButtonVisible(visible: Boolean)

        fun showPostSessionInfo()

        fun hideSpinner()
    }

    /**
     * Presenter adds no members beyond BasePresenter.
     */
    interface Presenter : BasePresenter
}
