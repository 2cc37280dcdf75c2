package co.lorbemex.android.smartaction.factory

import co.lorbemex.android.smartaction.PreSessionSmartAction
import co.lorbemex.android.smartaction.presession.PhotoPreSessionSmartAction
import co.lorbemex.android.smartaction.presession.TextPreSessionSmartAction
import co.lorbemex.android.smartaction.presession.VerificationPreSessionSmartAction
import co.lorbemex.android.smartaction.presession.VideoPreSessionSmartAction

/**
 * Factory to provide an instance of SmartAction
 */
object SmartActionsFactory {

    /**
     * One shared instance per smart action class.
     * A new request for a type of smart action reuses the instance (and its internal variables)
     * of any previous request of the same type, even one that is still running.
     */
    val smartActionsByClass: HashMap<Class<*>, PreSessionSmartAction>
            = hashMapOf(
            VerificationPreSessionSmartAction::class.java to VerificationPreSessionSmartAction(),
            PhotoPreSessionSmartAction::class.java to PhotoPreSessionSmartAction(),
            VideoPreSessionSmartAction::class.java to VideoPreSessionSmartAction(),
            TextPreSessionSmartAction::class.java to TextPreSessionSmartAction()
    )

    /**
     * Only the four classes registered above have an entry. The cast is unchecked, so callers must
     * pass one of those classes and get back its shared instance.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : PreSessionSmartAction> getInstance(clazz: Class<T>): T = smartActionsByClass[clazz] as T

}
