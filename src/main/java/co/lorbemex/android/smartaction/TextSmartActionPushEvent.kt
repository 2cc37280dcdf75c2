package co.lorbemex.android.smartaction

import co.lorbemex.android.data.constant.CommunicationType

/**
 * A smart action push event for text
 */
internal data class TextSmartActionPushEvent(
    override val smartActionId: Int,
    override val communicationType: CommunicationType,
    override val communicationId: Int,
    override val message: String
) : SmartActionPushEvent
