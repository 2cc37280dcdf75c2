/*
 * In-session photo request. It supplies the PHOTO type, matched by request_photo, and otherwise
 * acts as any InSessionSmartAction.
 */
package co.lorbemex.android.smartaction.insession

import co.lorbemex.android.data.constant.CommunicationType
import co.lorbemex.android.smartaction.InSessionSmartAction
import co.lorbemex.android.smartaction.data.SmartActionType

class PhotoSmartAction(communicationType: CommunicationType) : InSessionSmartAction(communicationType) {

    override fun getType(): SmartActionType = SmartActionType.PHOTO
}
