package co.lorbemex.android.clean.presentation.psa

import android.os.Bundle
import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView
import co.lorbemex.android.smartaction.data.SmartActionType
import co.lorbemex.android.smartaction.ui.verification.BiometricsVerification

/**
 * Contract between PSA and View & Presenter
 */
internal interface PsaContract {

    /**
     * Implemented by the PSA screen; the presenter drives all of its updates through these calls.
     */
    interface View : BaseView {

        /**
         * Show sliding panel text
         */
        fun showText(title: String?, subtitle: String?)

        /**
         * Show smart actions
         */
        fun showSmartActions(smartActionTypes: List<SmartActionType>)

        /**
         * Update a [SmartAction] view
         */
        fun updateSmartAction(smartActionType: SmartActionType, isSelected: Boolean)

        /**
         * Show [BiometricsVerification]
         */
        fun showBiometricsVerification(
            biometricsVerification: BiometricsVerification,
            smartActionType: SmartActionType,
            messageVisibility: Boolean
        )

        /**
         * Set all selected or deselected
         */
        fun setAllSelected(isAllSelected: Boolean)

        /**
         * Set fragment result
         */
        fun setFragmentResult(requestKey: String, result: Bundle)
    }

    /**
     * Adds nothing beyond BasePresenter; PSA-specific calls are made on PsaPresenter directly.
     */
    interface Presenter : BasePresenter
}
