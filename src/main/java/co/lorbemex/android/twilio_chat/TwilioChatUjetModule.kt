/*
 * Identifies this module to the module manager by a fixed moduleName.
 */
package co.lorbemex.android.twilio_chat

import co.lorbemex.android.modulemanager.common.UjetModule

internal object TwilioChatUjetModule : UjetModule {

    override val moduleName: String = "twilio_chat"
}
