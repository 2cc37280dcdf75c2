package co.lorbemex.android.common

/**
 * Thrown when the SDK is used wrongly, e.g. before it is initialized or with missing settings.
 */
class UjetException(message: String) : RuntimeException(message)
