package co.lorbemex.android.smartaction.ui.host

import co.lorbemex.android.smartaction.data.SmartActionType

/**
 * Pairs the smart action host screen with its presenter.
 */
interface SmartActionContract {

    interface View {
        fun showVerification(type: SmartActionType, isChat: Boolean)
    }

    interface Presenter
}
