// Stand-in for Statsig's Android SDK (not served by any registry): only what the host app (com.syvabex) calls.
package com.statsig.androidsdk

import android.app.Application
import android.os.SystemClock
import org.json.JSONObject
import java.io.File

/**
 * Evaluates gates, experiments (dynamic configs) and layers for the current user from a plain rules file, in place
 * of Statsig's servers: system property statsig.rules, default stubs/data/statsig.json (it says its format at its
 * top). The user is evaluated at [initializeAsync] and again at [updateUserAsync]; logged events are kept in memory.
 * Before [initializeAsync] (and after [shutdown]) gates are false, configs and layers are empty and events are
 * dropped, as in the real SDK; a rules file that cannot be read gives the same values and an unsuccessful
 * initialization.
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
    private var rules: JSONObject? = null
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
        val loaded = try {
            JSONObject(File(System.getProperty("statsig.rules", "stubs/data/statsig.json")).readText())
        } catch (e: Exception) {
            null
        }
        synchronized(lock) {
            rules = loaded
            this.user = user
            values = evaluate(user)
            events.clear()
            initialized = true
        }
        callback?.onStatsigInitialize(InitializationDetails(SystemClock.elapsedRealtime() - start, loaded != null))
    }

    /** Switches to [user]; [values], when given, replace the ones the rules give for the user. */
    @JvmStatic
    @JvmOverloads
    fun updateUserAsync(user: StatsigUser?, callback: IStatsigCallback? = null, values: Map<String, Any>? = null) {
        synchronized(lock) {
            this.user = user
            this.values = values ?: evaluate(user)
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

    /**
     * What the rules give [user], as Statsig's server answers an initialize: "feature_gates" (name to Boolean: true
     * when one of the gate's rules matches), "dynamic_configs" and "layer_configs" (name to the parameters of the
     * first matching rule, else the entry's "default").
     */
    private fun evaluate(user: StatsigUser?): Map<String, Any> {
        val all = rules ?: return emptyMap()
        fun entries(key: String) = all.optJSONObject(key)?.let { s -> s.keys().asSequence().map { it to s.getJSONObject(it) } }.orEmpty()
        fun firstMatch(entry: JSONObject): JSONObject? {
            val list = entry.optJSONArray("rules") ?: return null
            return (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { matches(it, user) }
        }
        fun parameters(entry: JSONObject): Map<String, Any> {
            val value = firstMatch(entry)?.optJSONObject("value") ?: entry.optJSONObject("default") ?: JSONObject()
            return value.keys().asSequence().associateWith { value.get(it) }
        }
        return mapOf(
            "feature_gates" to entries("feature_gates").associate { (name, gate) -> name to (firstMatch(gate) != null) },
            "dynamic_configs" to entries("dynamic_configs").associate { (name, config) -> name to parameters(config) },
            "layer_configs" to entries("layer_configs").associate { (name, layer) -> name to parameters(layer) },
        )
    }

    /** A rule matches when the user's field (userID, email, country, custom.NAME or customIDs.NAME) is one of its values. */
    private fun matches(rule: JSONObject, user: StatsigUser?): Boolean {
        val field = rule.optString("field")
        val actual: Any? = when {
            field == "userID" -> user?.userID
            field == "email" -> user?.email
            field == "country" -> user?.country
            field.startsWith("custom.") -> user?.custom?.get(field.removePrefix("custom."))
            field.startsWith("customIDs.") -> user?.customIDs?.get(field.removePrefix("customIDs."))
            else -> null
        }
        val wanted = rule.optJSONArray("values") ?: return false
        return actual != null && (0 until wanted.length()).any { wanted.get(it).toString() == actual.toString() }
    }

    private fun section(key: String): Map<*, *> = if (initialized) values[key] as? Map<*, *> ?: emptyMap<Any, Any>() else emptyMap<Any, Any>()

    @Suppress("UNCHECKED_CAST")
    private fun parameters(sectionKey: String, name: String): Map<String, Any> =
        (section(sectionKey)[name] as? Map<String, Any>)?.toMap() ?: emptyMap()
}
