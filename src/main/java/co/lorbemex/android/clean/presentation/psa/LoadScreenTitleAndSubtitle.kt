/*
 * Passes the pre-session smart action title and description, read from the audible messages use
 * case, to the PSA view once the view is still active.
 */
package co.lorbemex.android.clean.presentation.psa

import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.audiblemessage.usecase.GetAudibleMessages

/**
 * Shows the pre-session smart action title and description the audible messages carry.
 */
internal class LoadScreenTitleAndSubtitle(private val presenter: PsaPresenter) :
    UseCase.UseCaseCallback<GetAudibleMessages.ResponseValue> {

    override fun onSuccess(response: GetAudibleMessages.ResponseValue) {
        if (!presenter.view.isActive) {
            return
        }
        val messages = response.audibleMessages
        // Either text is null when its message is missing, and the view receives the nulls as they
        // are.
        presenter.view.showText(messages.psaTitle?.text, messages.psaDescription?.text)
    }

    /**
     * Errors are ignored, and the view keeps whatever it showed before.
     */
    override fun onError() {
    }
}
