package co.lorbemex.android.clean.presentation.email

import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.email.usecase.SendEmail
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.libs.logger.Logger

/**
 * Outcome of sending the email. The attachments were marked Uploading before sending: once sent
 * they are removed, and after a failure they are Selected again so that the user can retry.
 */
internal class SendEmailCallback(private val presenter: EmailPresenter) :
    UseCase.UseCaseCallback<SendEmail.ResponseValue> {

    override fun onSuccess(response: SendEmail.ResponseValue) {
        Logger.i("Email sent with id %d", response.emailResponse.id)
        presenter.uploadRepository.removeByStatus(MediaFile.Status.Uploading)
        presenter.onMediaChanged()
        presenter.sendEmailSentEvent()

        val view = presenter.view
        if (view.isActive) {
            view.hideSendingState()
            view.stopChatService()
            view.showDismissAlert(false, true)
        }
    }

    override fun onError() {
        Logger.w("Failed to send the email")
        presenter.emailSentTracker.setEmailSent(false)
        presenter.uploadRepository.startStatusUpdate()
        presenter.mediaFiles.forEach { it.status = MediaFile.Status.Selected }
        presenter.uploadRepository.finishStatusUpdate()

        val view = presenter.view
        if (view.isActive) {
            view.hideSendingState()
            view.showDismissAlert(false, false)
        }
    }
}
