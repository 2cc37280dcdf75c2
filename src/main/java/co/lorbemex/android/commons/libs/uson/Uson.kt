/*
 * Wraps one Gson instance set up with SerializedNameStrategy. The Serializer methods and the
 * toJson/fromJson aliases all delegate to it, and both read paths end in read, which turns null,
 * empty or unparsable input into null. getInstance returns a shared instance created on first use.
 */
package co.lorbemex.android.commons.libs.uson

import com.google.gson.FieldNamingStrategy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import java.lang.reflect.Field
import java.lang.reflect.Type

/**
 * JSON serializer backed by Gson. Field names come from [SerializedName], else the field's name.
 */
class Uson : Serializer {

    private val gson: Gson = GsonBuilder()
        .setFieldNamingStrategy(SerializedNameStrategy)
        .create()

    override fun serialize(obj: Any?): String = gson.toJson(obj)

    override fun serialize(obj: Any?, clazz: Class<*>): String = gson.toJson(obj, clazz)

    override fun <T> deserialize(json: String?, clazz: Class<T>): T? = fromJson(json, clazz)

    override fun <T> deserialize(json: String?, typeToken: TypeToken<T>): T? =
        read(json, typeToken.type)

    fun toJson(obj: Any?): String = serialize(obj)

    fun toJson(obj: Any?, clazz: Class<*>): String = serialize(obj, clazz)

    fun <T> fromJson(json: String?, clazz: Class<T>): T? = read(json, clazz)

    /**
     * Takes a Type rather than a Class so the full generic type of a TypeToken, such as a HashMap
     * with its type arguments, reaches Gson.
     */
    private fun <T> read(json: String?, type: Type): T? {
        if (json.isNullOrEmpty()) {
            return null
        }
        // Gson's JsonSyntaxException for malformed text is a subclass of JsonParseException, so
        // malformed input also returns null.
        return try {
            gson.fromJson<T>(json, type)
        } catch (e: JsonParseException) {
            null
        }
    }

    private object SerializedNameStrategy : FieldNamingStrategy {
        override fun translateName(field: Field): String =
            field.getAnnotation(SerializedName::class.java)?.value ?: field.name
    }

    companion object {
        private val sharedInstance: Uson by lazy { Uson() }

        @JvmStatic
        fun getInstance(): Uson = sharedInstance
    }
}
