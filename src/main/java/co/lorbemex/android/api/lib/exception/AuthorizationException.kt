package co.lorbemex.android.api.lib.exception

/**
 * The server refused to sign in the end user.
 */
class AuthorizationException(message: String?) : Exception(message)
