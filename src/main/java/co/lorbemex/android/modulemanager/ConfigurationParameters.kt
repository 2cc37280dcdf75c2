/*
 * Enumerates two configuration keys, both for cobrowse: an API key and a custom URL.
 */
package co.lorbemex.android.modulemanager

enum class ConfigurationParameters {
    COBROWSE_API_KEY,
    COBROWSE_CUSTOM_URL,
}
