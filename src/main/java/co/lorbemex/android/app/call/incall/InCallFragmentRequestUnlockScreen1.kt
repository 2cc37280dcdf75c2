/*
 * Handles the three outcomes of dismissing the keyguard for a pending smart action. On success,
 * the presenter's view shows the ongoing smart action stored in the local repository. On error or
 * cancel, a canceled status is sent through the API manager and the ongoing action is cleared, so
 * those two paths behave the same.
 */
package co.lorbemex.android.app.call.incall

import android.app.KeyguardManager.KeyguardDismissCallback
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.smartaction.helper.SmartActionHelper

/**
 * Callback from KeyguardManager#requestDismissKeyguard
 */
internal class InCallFragmentRequestUnlockScreen1(val fragment: InCallFragment) : KeyguardDismissCallback() {
    override fun onDismissError() {
        Logger.d("Error on dismissing the keyguard")
        // Nothing happens when the fragment has no retained presenter.
        fragment.retainedPresenter?.let { presenter ->
            SmartActionHelper.sendSmartActionStatus(presenter.apiManager,
                    presenter.localRepository, null, "canceled")
            presenter.localRepository.clearOngoingSmartAction()
        }
    }

    override fun onDismissSucceeded() {
        Logger.d("Dismissing the keyguard was succeeded")
        fragment.retainedPresenter?.let { presenter ->
            val view = presenter.view
            val actionType = presenter.localRepository.getOngoingSmartAction()
            // Nothing is shown if the repository no longer holds an ongoing action.
            actionType?.let { view.showSmartAction(it) }
        }
    }

    override fun onDismissCancelled() {
        Logger.d("Dismissing the keyguard was cancelled")
        fragment.retainedPresenter?.let { presenter ->
            SmartActionHelper.sendSmartActionStatus(presenter.apiManager,
                    presenter.localRepository, null, "canceled")
            presenter.localRepository.clearOngoingSmartAction()
        }
    }
}
