package co.lorbemex.android.modulemanager

/**
 * A module's set-up, found through ServiceLoader (META-INF/services) and run by
 * [ModuleManager.configure] with the SDK's settings.
 */
interface Configurable {
    fun configure(configurationsMap: Map<String, Any?>)
}
