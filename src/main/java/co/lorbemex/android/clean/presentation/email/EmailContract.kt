package co.lorbemex.android.clean.presentation.email

import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView
import java.util.HashMap

/**
 * Contract of the email form: name, address, message and up to five photo or video attachments.
 */
interface EmailContract {

    interface View : BaseView {
        /**
         * Leaves the form: closes the activity when [shouldFinishActivity], else goes back to the
         * previous screen.
         */
        fun onFinishRequested(shouldFinishActivity: Boolean)

        fun openMediaSourceDialog()

        fun updateEmailValidation(showWarning: Boolean?)

        fun updateAttachmentText()

        fun setAttachmentButtonVisible(isVisible: Boolean)

        fun setAttachmentMissingVisible(isVisible: Boolean)

        /**
         * The exit confirmation when [isDismiss], else the notice that the email was sent
         * ([isSentMessage]) or could not be sent.
         */
        fun showDismissAlert(isDismiss: Boolean, isSentMessage: Boolean)

        fun updateAttachmentCounter(currentSizeMBLeft: Double, currentRequiredSizeMB: Double, attachmentCount: Int)

        fun setSendEnabled(enabled: Boolean)

        fun setEndUserEmail(endUserEmailId: String)

        fun setEndUserName(endUserName: String)

        fun notifyEmailSubmitted(eventData: HashMap<*, *>)

        fun notifyEmailClicked(eventData: HashMap<*, *>)

        fun updateCharacterLimit(currentLength: Int)

        fun hideMaxLengthWarning()

        fun openCsat()

        fun openSurvey()

        fun updateMessageLayout()

        fun stopChatService()

        fun showInstructionMessage(instructionMessage: String)

        fun showSendingState()

        fun hideSendingState()

        fun finish()

        fun hasMessageText(): Boolean

        fun onAttachmentsChanged()
    }

    interface Presenter : BasePresenter
}
