// Stand-in for Statsig's Android SDK (not served by any registry): only what the host app (com.syvabex) calls.
package com.statsig.androidsdk

enum class Tier {
    PRODUCTION,
    STAGING,
    DEVELOPMENT,
}
