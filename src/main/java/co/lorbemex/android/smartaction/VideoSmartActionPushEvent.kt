/*
 * Immutable push-event value that carries a smart action id, communication type, communication id
 * and message, all fixed at construction.
 */
package co.lorbemex.android.smartaction

import co.lorbemex.android.data.constant.CommunicationType

data class VideoSmartActionPushEvent(override val smartActionId: Int,
                                     override val communicationType: CommunicationType,
                                     override val communicationId: Int,
                                     override val message: String) : SmartActionPushEvent
