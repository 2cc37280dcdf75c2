/*
 * Module descriptor registered by TwilioCallConfigurator under the name twilio_call.
 */
package co.lorbemex.android.twilio_call

import co.lorbemex.android.modulemanager.common.UjetModule

object TwilioCallUjetModule : UjetModule {

    override val moduleName: String = "twilio_call"
}
