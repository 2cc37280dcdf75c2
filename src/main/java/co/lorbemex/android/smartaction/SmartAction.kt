package co.lorbemex.android.smartaction

import co.lorbemex.android.smartaction.data.SmartActionType
import java.io.Serializable

/**
 * Common base of the pre-session and in-session smart actions. Serializable, so an action can be
 * passed to the smart action screen as an intent extra.
 */
abstract class SmartAction : Serializable {

    /**
     * Returns the type of this smart action
     */
    abstract fun getType(): SmartActionType
}
