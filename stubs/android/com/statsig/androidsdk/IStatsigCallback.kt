// Stand-in for Statsig's Android SDK (not served by any registry): only what the host app (com.syvabex) calls.
package com.statsig.androidsdk

interface IStatsigCallback {
    /** Older form of the initialize callback, without details. */
    fun onStatsigInitialize() {}

    fun onStatsigInitialize(initDetails: InitializationDetails) {
        onStatsigInitialize()
    }

    fun onStatsigUpdateUser()
}
