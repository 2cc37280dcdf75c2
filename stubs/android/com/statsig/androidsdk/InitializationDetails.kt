// Stand-in for Statsig's Android SDK (not served by any registry): only what the host app (com.syvabex) calls.
package com.statsig.androidsdk

/** The outcome of [Statsig.initializeAsync]: how long it took and whether it succeeded. */
data class InitializationDetails(val duration: Long, val success: Boolean)
