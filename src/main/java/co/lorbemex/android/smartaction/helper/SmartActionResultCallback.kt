package co.lorbemex.android.smartaction.helper

import co.lorbemex.android.smartaction.data.SmartActionType

/**
 * Told whether each pre-session smart action is completed, to show it as selected.
 */
interface SmartActionResultCallback {
    fun updateSmartAction(smartActionType: SmartActionType, isSelected: Boolean)
}
