package co.lorbemex.android.commons.libs.uson

/**
 * Turns objects into JSON strings and back. Reading returns null for a null, empty or malformed
 * input.
 */
interface Serializer {
    fun serialize(obj: Any?): String

    fun serialize(obj: Any?, clazz: Class<*>): String

    fun <T> deserialize(json: String?, clazz: Class<T>): T?

    fun <T> deserialize(json: String?, typeToken: TypeToken<T>): T?
}
