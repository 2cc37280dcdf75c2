/*
 * Registers this module's two entry points with EntryPointFactory each time configure runs.
 * TwilioChatTransportFactory is registered under the ChatTransportFactory class and
 * TwilioChatUjetModule under the UjetModule class, so each singleton is filed under the interface
 * it implements.
 */
package co.lorbemex.android.twilio_chat

import co.lorbemex.android.modulemanager.Configurable
import co.lorbemex.android.modulemanager.EntryPointFactory
import co.lorbemex.android.modulemanager.common.UjetModule
import co.lorbemex.android.modulemanager.entrypoints.chat.ChatTransportFactory

class TwilioChatConfigurator : Configurable {

    override fun configure(configurationsMap: Map<String, Any?>) {

        // ChatTransportFactory: ==========
        EntryPointFactory.registerEntryPoint(
            ChatTransportFactory::class.java,
            TwilioChatTransportFactory
        )

        // UjetModule: ==========
        EntryPointFactory.registerEntryPoint(
            UjetModule::class.java,
            TwilioChatUjetModule
        )
    }
}
