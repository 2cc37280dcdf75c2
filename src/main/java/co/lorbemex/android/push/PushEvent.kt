/*
 * Wraps a raw push payload as an untyped key/value map.
 */
package co.lorbemex.android.push

data class PushEvent(
    val eventData: Map<String, Any?>
)
