/*
 * Drives the PSA screen while keeping selection and enabled types in the shared SmartActionManager
 * rather than in itself. Dismissal starts the smart actions: it marks a PSA as ongoing, refreshes
 * every registered action, generates them all if none is available, and publishes the enabled
 * types to the manager and view. It then notifies the result callbacks and loads audible messages
 * for the title and subtitle. Each selection change recomputes the view's all-selected state.
 * Callback results pass straight to the view as fragment results.
 */
package co.lorbemex.android.clean.presentation.psa

import android.os.Bundle
import co.lorbemex.android.app.channel.ChannelRouter
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.audiblemessage.usecase.GetAudibleMessages
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.repository.UploadRepository
import co.lorbemex.android.smartaction.data.SmartActionType
import co.lorbemex.android.smartaction.helper.SmartActionHelper
import co.lorbemex.android.smartaction.helper.SmartActionResultCallback
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.smartaction.ui.verification.BiometricsVerification

/**
 * Presenter for the PSA screen.
 */
internal class PsaPresenter(
    internal val view: PsaContract.View,
    internal val biometricsVerification: BiometricsVerification,
    private val useCaseHandler: UseCaseHandler,
    private val getAudibleMessages: GetAudibleMessages,
    internal val localRepository: LocalRepository,
    internal val uploadRepository: UploadRepository,
    private val enabledSmartActions: ArrayList<SmartActionType>,
    internal val selectAllEnabled: Boolean,
    internal val channelRouter: ChannelRouter
) : PsaContract.Presenter, SmartActionResultCallback, ChannelRouter.Delegate {

    /**
     * When this presenter is dismissed, start smart actions.
     */
    override fun onDismiss() {
        startSmartActions()
    }

    /**
     * After smart actions are finished, provide results to the caller
     */
    override fun onResult(requestKey: String, result: Bundle) {
        view.setFragmentResult(requestKey, result)
    }

    /**
     * Update smart action in the UI
     */
    override fun updateSmartAction(smartActionType: SmartActionType, isSelected: Boolean) {
        view.updateSmartAction(smartActionType, isSelected)
    }

    /**
     * Select or deselect smart action for perform
     */
    fun setSmartActionSelected(smartActionType: SmartActionType, isSelected: Boolean) {
        // After the shared ids change, "All" shows selected when selectAllEnabled is set, or when
        // the counts match. For example, 3 of 3 selected gives true and 2 of 3 gives false.
        if (isSelected) {
            SmartActionManager.smartActionIds.add(smartActionType)
        } else {
            SmartActionManager.smartActionIds.remove(smartActionType)
        }

        // Update 'All' selection
        view.setAllSelected(selectAllEnabled || SmartActionManager.smartActionIds.size == SmartActionManager.enabledSmartActionTypes.size)
    }

    /**
     * Start PSA smart actions
     */
    fun startSmartActions() {
        // The ongoing flag is set before any action is refreshed or generated.
        localRepository.setOngoingPsa(true)

        // Refresh smart actions
        SmartActionManager.smartActionsFactory.smartActionsByClass.values.forEach {
            // Refreshing first makes the isAvailable check below reflect the current state.
            it.refresh()
        }

        // Generate SmartActions if none of them are available
        if (SmartActionManager.smartActionsFactory.smartActionsByClass.values.none { it.isAvailable }) {
            // One timestamp is shared by every generated action, and each one is saved right after
            // it is performed.
            val timestamp = SmartActionHelper.getCurrentUtcTimestamp()
            SmartActionManager.smartActionsFactory.smartActionsByClass.values.forEach { smartAction ->
                smartAction.performActionWith(timestamp)
                SmartActionManager.saveSmartAction(smartAction)
            }
        }

        // Set before notifying callbacks, and setSmartActionSelected compares the selection size
        // against this list.
        SmartActionManager.enabledSmartActionTypes = enabledSmartActions
        view.showSmartActions(enabledSmartActions)

        SmartActionManager.notifyResultCallbacks()

        // LoadScreenTitleAndSubtitle receives the result with this presenter as its target.
        useCaseHandler.execute(
            getAudibleMessages,
            GetAudibleMessages.RequestValues(false),
            LoadScreenTitleAndSubtitle(this)
        )
    }

    companion object {

        @JvmStatic
        fun getSmartActionName(smartActionType: SmartActionType): String? {
            // Wraps the single type in a list and returns the first match's title. An empty result
            // makes first() throw NoSuchElementException.
            return SmartActionManager.getSmartActionsOfTypes(listOf(smartActionType))
                .first().title
        }
    }
}
