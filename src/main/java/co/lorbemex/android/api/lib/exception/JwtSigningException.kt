package co.lorbemex.android.api.lib.exception

/**
 * The JWT signed by the host app is missing or invalid.
 */
class JwtSigningException(message: String) : Exception(message)
