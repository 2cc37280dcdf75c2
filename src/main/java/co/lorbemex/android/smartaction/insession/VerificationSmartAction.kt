/*
 * In-session identity verification request. It reports VERIFICATION, matched by request_verify,
 * and relies on the inherited execute to open the screen.
 */
package co.lorbemex.android.smartaction.insession

import co.lorbemex.android.data.constant.CommunicationType
import co.lorbemex.android.smartaction.InSessionSmartAction
import co.lorbemex.android.smartaction.data.SmartActionType

class VerificationSmartAction(communicationType: CommunicationType) : InSessionSmartAction(communicationType) {

    override fun getType(): SmartActionType = SmartActionType.VERIFICATION
}
