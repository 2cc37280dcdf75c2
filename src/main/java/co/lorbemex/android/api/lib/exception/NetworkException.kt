package co.lorbemex.android.api.lib.exception

/**
 * The server could not be reached (unknown host, refused connection or timeout).
 */
class NetworkException : Exception("Network is not available")
