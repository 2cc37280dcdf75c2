// Stand-in for Statsig's Android SDK (not served by any registry): only what the host app (com.syvabex) calls.
package com.statsig.androidsdk

import android.app.Application
import android.os.SystemClock

/**
 * Evaluates gates, experiments and layers from the values the app gives ([StatsigOptions.initializeValues] at
 * initialize, or the values passed to [updateUserAsync]), held in a plain local map, and logs events in memory.
 * Nothing goes over the network. Before [initializeAsync] (and after [shutdown]) gates are false, configs and
 * layers are empty and events are dropped, as in the real SDK.
 */
object Statsig {
    /** An event as [logEvent] recorded it. */
    data class LogEvent(
        val eventName: String,
        val value: Any?,
        val metadata: Map<String, String>?,
        val user: StatsigUser?,
        val time: Long,
    )

    private val lock = Any()
    private var initialized = false
    private var user: StatsigUser? = null
    private var values: Map<String, Any> = emptyMap()
    private val events = mutableListOf<LogEvent>()

    /** The events logged since initialize, oldest first. */
    internal val loggedEvents: List<LogEvent>
        get() = synchronized(lock) { events.toList() }

    @JvmStatic
    @JvmOverloads
    fun initializeAsync(
        application: Application,
        sdkKey: String,
        user: StatsigUser? = null,
        callback: IStatsigCallback? = null,
        options: StatsigOptions = StatsigOptions(),
    ) {
        val start = SystemClock.elapsedRealtime()
        synchronized(lock) {
            this.user = user
            values = options.initializeValues ?: emptyMap()
            events.clear()
            initialized = true
        }
        callback?.onStatsigInitialize(InitializationDetails(SystemClock.elapsedRealtime() - start, true))
    }

    /** Switches to [user]; [values], when given, replace the ones evaluated from then on. */
    @JvmStatic
    @JvmOverloads
    fun updateUserAsync(user: StatsigUser?, callback: IStatsigCallback? = null, values: Map<String, Any>? = null) {
        synchronized(lock) {
            this.user = user
            if (values != null) this.values = values
        }
        callback?.onStatsigUpdateUser()
    }

    @JvmStatic
    fun checkGate(gateName: String): Boolean = synchronized(lock) {
        initialized && section("feature_gates")[gateName] == true
    }

    @JvmStatic
    fun getConfig(configName: String): DynamicConfig = synchronized(lock) {
        DynamicConfig(configName, parameters("dynamic_configs", configName))
    }

    @JvmStatic
    fun getLayer(layerName: String): Layer = synchronized(lock) {
        Layer(layerName, parameters("layer_configs", layerName))
    }

    @JvmStatic
    fun logEvent(eventName: String, value: Double?, metadata: Map<String, String>?) = record(eventName, value, metadata)

    @JvmStatic
    fun logEvent(eventName: String, value: String, metadata: Map<String, String>?) = record(eventName, value, metadata)

    @JvmStatic
    fun logEvent(eventName: String, metadata: Map<String, String>?) = record(eventName, null, metadata)

    /** Ends the session: the user, values and logged events are let go. */
    @JvmStatic
    fun shutdown() {
        synchronized(lock) {
            initialized = false
            user = null
            values = emptyMap()
            events.clear()
        }
    }

    private fun record(eventName: String, value: Any?, metadata: Map<String, String>?) {
        synchronized(lock) {
            if (!initialized) return
            events.add(LogEvent(eventName, value, metadata?.toMap(), user, System.currentTimeMillis()))
        }
    }

    private fun section(key: String): Map<*, *> = if (initialized) values[key] as? Map<*, *> ?: emptyMap<Any, Any>() else emptyMap<Any, Any>()

    @Suppress("UNCHECKED_CAST")
    private fun parameters(sectionKey: String, name: String): Map<String, Any> =
        (section(sectionKey)[name] as? Map<String, Any>)?.toMap() ?: emptyMap()
}
