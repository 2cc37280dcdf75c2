// Stand-in for Statsig's Android SDK (not served by any registry): only what the host app (com.syvabex) calls.
package com.statsig.androidsdk

class StatsigUser(var userID: String?) {
    var email: String? = null
    var country: String? = null
    var custom: Map<String, Any>? = null
    var privateAttributes: Map<String, Any>? = null
    var customIDs: Map<String, String>? = null
}
