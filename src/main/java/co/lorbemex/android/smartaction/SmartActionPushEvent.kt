package co.lorbemex.android.smartaction

import co.lorbemex.android.data.constant.CommunicationType

/**
 * Push message from the server for a smart action
 */
sealed interface SmartActionPushEvent {
    /**
     * Parsed from the push's "smart_action_id" value.
     */
    val smartActionId: Int
    val communicationType: CommunicationType
    val communicationId: Int
    val message: String
}
