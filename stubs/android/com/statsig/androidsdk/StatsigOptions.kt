// Stand-in for Statsig's Android SDK (not served by any registry): only what the host app (com.syvabex) calls.
package com.statsig.androidsdk

class StatsigOptions {
    /** Kept for the real SDK's network fetch; this stand-in fetches nothing and never waits. */
    var initTimeoutMs: Long = 3000L

    /** The environment the app runs in, which the real SDK sends along with the user. */
    private var tier: Tier? = null

    fun setTier(tier: Tier) {
        this.tier = tier
    }
}
