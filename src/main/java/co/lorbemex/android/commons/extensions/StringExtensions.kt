/*
 * Formats message with args, returning message unchanged when formatting throws.
 */
package co.lorbemex.android.commons.extensions

inline fun String.Companion.tryFormat(
    message: String,
    vararg args: Any?
): String {
    return try {
        message.format(*args)
    } catch (e: Exception) {
        message
    }
}
