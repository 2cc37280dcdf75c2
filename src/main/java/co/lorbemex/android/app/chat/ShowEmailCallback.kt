/*
 * Handles the company lookup for a deflect-to-email button. With email enhancement enabled, it
 * shows the badge with the button's deflection type and escalation id. Otherwise it shows the
 * dialog with the support address and menu path, with nulls turned into empty strings, and
 * finishes the chat service. A failed lookup shows the request error string.
 */
package co.lorbemex.android.app.chat

import co.lorbemex.android.R
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.commons.domain.chat.message.DeflectToEmailButton

internal class ShowEmailCallback(
    private val presenter: ChatPresenter,
    private val button: DeflectToEmailButton
) : UseCase.UseCaseCallback<GetCompany.ResponseValue> {

    override fun onSuccess(response: GetCompany.ResponseValue) {
        val emailDeflectionEnabled =
            response.company.isEmailEnhancementEnabled
        val emailAddress =
            response.company.supportEmail
        val menuPath = button.menuPath
        val deflectionType = button.deflectionType
        val escalationId = button.escalationId
        if (emailDeflectionEnabled) {
            presenter.view.showBadge(deflectionType, escalationId)
        } else {
            presenter.view.showDialog(emailAddress ?: "", menuPath ?: "", deflectionType)
            presenter.chatServiceInteractor.finish()

        }
    }


    override fun onError() {
        presenter.view.setLoadingVisibility(R.string.ujet_error_request)
    }
}
