// Stand-in for Statsig's Android SDK (not served by any registry): only what the host app (com.syvabex) calls.
package com.statsig.androidsdk

/** An experiment or dynamic config: its parameters, empty when the name is unknown. */
class DynamicConfig(val name: String, private val value: Map<String, Any>) {
    fun getValue(): Map<String, Any> = value
}
