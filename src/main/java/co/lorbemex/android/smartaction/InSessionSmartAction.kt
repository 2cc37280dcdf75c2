package co.lorbemex.android.smartaction

import android.content.Context
import co.lorbemex.android.data.constant.CommunicationType
import co.lorbemex.android.smartaction.ui.host.SmartActionActivity

/**
 * A smart action run during a chat or call, requested by the agent or from the chat actions menu.
 */
abstract class InSessionSmartAction(val communicationType: CommunicationType) : SmartAction() {

    /**
     * Runs the action on the smart action screen, which routes it by its type.
     */
    open fun execute(context: Context) {
        SmartActionActivity.start(context, communicationType, this)
    }
}
