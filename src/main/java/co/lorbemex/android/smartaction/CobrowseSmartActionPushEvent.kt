package co.lorbemex.android.smartaction

import co.lorbemex.android.data.constant.CommunicationType

/**
 * A smart action push event for cobrowse
 */
internal data class CobrowseSmartActionPushEvent(
    override val smartActionId: Int,
    override val communicationType: CommunicationType,
    override val communicationId: Int,
    override val message: String
) : SmartActionPushEvent
