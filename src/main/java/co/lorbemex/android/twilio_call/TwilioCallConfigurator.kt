/*
 * Registers the Twilio call transport factory and the twilio_call module with EntryPointFactory
 * when the module manager calls configure; the configurationsMap argument is not read.
 */
package co.lorbemex.android.twilio_call

import co.lorbemex.android.modulemanager.Configurable
import co.lorbemex.android.modulemanager.EntryPointFactory
import co.lorbemex.android.modulemanager.common.UjetModule
import co.lorbemex.android.modulemanager.entrypoints.call.CallTransportFactory

class TwilioCallConfigurator : Configurable {

    override fun configure(configurationsMap: Map<String, Any?>) {
        EntryPointFactory.registerEntryPoint(
            CallTransportFactory::class.java, TwilioCallTransportFactory,
        )

        EntryPointFactory.registerEntryPoint(
            UjetModule::class.java, TwilioCallUjetModule,
        )
    }
}
