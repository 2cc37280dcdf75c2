/*
 * Sets up modules. Its init registers a default implementation for each of six entry point types
 * with EntryPointFactory. configure then passes one settings map to every Configurable that
 * ServiceLoader finds and marks setup as done.
 */
package co.lorbemex.android.modulemanager

import co.lorbemex.android.modulemanager.entrypoints.call.CallTransportFactory
import co.lorbemex.android.modulemanager.entrypoints.call.DefaultCallTransportFactory
import co.lorbemex.android.modulemanager.entrypoints.chat.ChatTransportFactory
import co.lorbemex.android.modulemanager.entrypoints.chat.DefaultChatTransportFactory
import co.lorbemex.android.modulemanager.entrypoints.cobrowse.Cobrowse
import co.lorbemex.android.modulemanager.entrypoints.configuration.Configuration
import co.lorbemex.android.modulemanager.entrypoints.log.Logger
import co.lorbemex.android.modulemanager.entrypoints.ui.UjetUI
import java.util.ServiceLoader

object ModuleManager {
    /**
     * EntryPointFactory reads this flag and calls configure with an empty map when it is still
     * false.
     */
    var initialized = false

    init {
        EntryPointFactory.registerDefaultPoint(Cobrowse::class.java, Cobrowse.defaultImplementation)
        EntryPointFactory.registerDefaultPoint(ChatTransportFactory::class.java, DefaultChatTransportFactory)
        EntryPointFactory.registerDefaultPoint(CallTransportFactory::class.java, DefaultCallTransportFactory)
        EntryPointFactory.registerDefaultPoint(Logger::class.java, Logger)
        EntryPointFactory.registerDefaultPoint(UjetUI::class.java, UjetUI.defaultImplementation)
        EntryPointFactory.registerDefaultPoint(Configuration::class.java, Configuration.defaultImplementation)
    }

    fun configure(configurationsMap: Map<String, Any?>) {
        // ServiceLoader finds Configurable implementations declared as providers in
        // META-INF/services on the classpath. It creates them lazily as the loop iterates.
        val configurations = ServiceLoader.load(Configurable::class.java)
        configurations.forEach { configurable ->
            configurable.configure(configurationsMap)
        }
        // This is set only after every configurable has run. An exception from any of them leaves
        // the flag false.
        initialized = true
    }
}
