/*
 * Registry that maps an entry point type to its implementations. Defaults come from
 * registerDefaultPoint, which ModuleManager calls, and modules add more through
 * registerEntryPoint. Lookups prefer registered entries in registration order and fall back to the
 * type's default.
 */
package co.lorbemex.android.modulemanager

import co.lorbemex.android.modulemanager.entrypoints.call.CallTransportFactory
import co.lorbemex.android.modulemanager.entrypoints.chat.ChatTransportFactory

object EntryPointFactory {
    private val registeredEntryPoints = mutableMapOf<Class<*>, List<Any>>()
    private val defaultEntryPoints = mutableMapOf<Class<*>, Any>()

    init {
        // Reading ModuleManager.initialized loads ModuleManager, whose init registers the defaults
        // here. Configuring with an empty map runs every Configurable, and those may register
        // entry points.
        if(!ModuleManager.initialized) {
            ModuleManager.configure(HashMap())
        }
    }

    /**
     * With no registration, the list is [default], its first element equals the default, and this
     * returns false. With no default and no registration, null is compared with null, which also
     * gives false.
     */
    private fun hasEntryPointForType(clazz: Class<*>): Boolean {
        val entryPoint = provideEntryPoints(clazz).firstOrNull()
        return entryPoint != defaultEntryPoints[clazz]
    }

    fun hasCallEntryPoint(): Boolean {
        return hasEntryPointForType(CallTransportFactory::class.java)
    }

    fun hasChatEntryPoint(): Boolean {
        return hasEntryPointForType(ChatTransportFactory::class.java)
    }

    fun <T : Any> provideEntryPoint(clazz: Class<T>): T {
        // Because of type erasure, as? can only check that the value is a List, not its element
        // type.
        val entryPointList = registeredEntryPoints[clazz] as? List<T>?
        val entryPoint = entryPointList?.firstOrNull()
        if (entryPoint != null) {
            return entryPoint
        }

        @Suppress("UNCHECKED_CAST")
        return defaultEntryPoints[clazz] as T
    }

    /**
     * Returns all registered entries if there are any. Otherwise it returns a one-element list
     * holding the default, or an empty list when the type has no default.
     */
    fun <T> provideEntryPoints(clazz: Class<T>): List<T> {
        val entryPointList = registeredEntryPoints[clazz] as? List<T>?
        if (entryPointList?.isNotEmpty() == true) {
            return entryPointList
        }

        @Suppress("UNCHECKED_CAST")
        return listOfNotNull(defaultEntryPoints[clazz] as T?)
    }

    /**
     * A later call for the same class replaces the earlier default.
     */
    internal fun registerDefaultPoint(clazz: Class<*>, entryPoint: Any) {
        defaultEntryPoints[clazz] = entryPoint
    }

    fun <T : Any> registerEntryPoint(clazz: Class<T>, entryPoint: T) {
        // This builds a new list that keeps registration order, so the first registered entry wins
        // in provideEntryPoint. Configurables run again on every configure, so an entry point that
        // is already registered is not added twice.
        val entryPoints = registeredEntryPoints[clazz] ?: ArrayList()
        // The membership check uses equals, so an equal instance counts as already registered.
        if (entryPoint !in entryPoints) {
            registeredEntryPoints[clazz] = entryPoints + entryPoint
        }
    }
}
