package co.lorbemex.android

import android.os.Parcel
import co.lorbemex.android.commons.libs.uson.SerializedName
import co.lorbemex.android.commons.libs.uson.TypeToken
import co.lorbemex.android.commons.libs.uson.Uson
import java.util.Collections
import java.util.Date
import org.json.JSONObject

/**
 * Holds arbitrary key-value data sent from the client.
 *
 * The valid variable types that can be attached are:
 *
 * - Float
 * - URL
 * - String
 * - Int
 * - Date
 * - Boolean
 */
class UjetCustomData {
    /**
     * The anonymous subclass keeps the full generic type at runtime so that the nested maps can be
     * deserialized.
     */
    companion object {
        // Type tokens used to deserialize the stored data
        private inline fun typeToken() = object : TypeToken<HashMap<String, HashMap<String, Any?>>>() {}

        private inline fun hashMapTypeToken() = object : TypeToken<HashMap<String, Any?>>() {}
    }

    /**
     * This is the field name used in the serialized JSON.
     */
    @SerializedName("data")
    private val data: HashMap<String, HashMap<String, Any?>>

    constructor(parcel: Parcel) {
        val jsonString = parcel.readString()
        // If deserialization yields null, the instance starts with an empty map, so data is never
        // null after this constructor.
        data = Uson.getInstance().deserialize(jsonString, typeToken()) ?: HashMap()
    }

    constructor() {
        data = HashMap()
    }

    constructor(ujetCustomData: UjetCustomData) {
        data = HashMap()
        for (entry in ujetCustomData.getData().entries) {
            val key = entry.key
            val value = entry.value
            // Each inner map is copied into a new HashMap, so later puts on either instance do not
            // affect the other. The copy is shallow: the values inside the entries are still the
            // same objects.
            data[key] = HashMap(value)
        }
    }

    /**
     * Stores the given JSON object, converted to a map, under the key.
     * @param key A stringified key for the property being sent.
     * @param value Arbitrary json data to be attached.
     */
    fun putJsonObject(key: String, value: JSONObject) {
        // If the JSON cannot be turned into a map, nothing is stored and any existing entry for
        // this key is kept.
        Uson.getInstance().deserialize(value.toString(), hashMapTypeToken())?.let { data[key] = it }
    }

    /**
     * Sets a key-value pair with an associated url value type.
     *
     * @param key A stringified key for the property being sent.
     * @param label A stringified label that informs a human name to the value if the host chooses to display it.
     * @param value A stringified url string.
     * @param invisibleToAgent Hide on the agent side.
     */
    @JvmOverloads
    fun putURL(key: String, label: String, value: String, invisibleToAgent: Boolean = false) {
        // The "url" tag must match the check in getURL, or the value is never returned.
        put(key, label, "url", value, invisibleToAgent)
    }

    /**
     * Same as putURL.
     *
     * @param key A stringified key for the property being sent.
     * @param label A stringified label that informs a human name to the value if the host chooses to display it.
     * @param value A stringified url string.
     */
    fun setURL(key: String, label: String, value: String) = putURL(key, label, value)

    /**
     * Sets a key-value pair with an associated float value type.
     *
     * @param key A stringified key for the property being sent.
     * @param label A stringified label that informs a human name to the value if the host chooses to display it.
     * @param value A Float value.
     */
    fun set(key: String, label: String, value: Float) = put(key, label, value)

    /**
     * @param key A stringified key for the property being sent.
     * @param label A stringified label that informs a human name to the value if the host chooses to display it.
     * @param value A Float value.
     * @param invisibleToAgent hide on the agent side.
     */
    @JvmOverloads
    fun put(key: String, label: String, value: Float, invisibleToAgent: Boolean = false) {
        put(key, label, "number", value, invisibleToAgent)
    }

    /**
     * Sets a key-value pair with an associated int value type.
     *
     * @param key A stringified key for the property being sent.
     * @param label A stringified label that informs a human name to the value if the host chooses to display it.
     * @param value A Int value.
     */
    fun set(key: String, label: String, value: Int) = put(key, label, value)

    /**
     * @param key A stringified key for the property being sent.
     * @param label A stringified label that informs a human name to the value if the host chooses to display it.
     * @param value A Int value.
     * @param invisibleToAgent Hide on the agent side.
     */
    @JvmOverloads
    fun put(key: String, label: String, value: Int, invisibleToAgent: Boolean = false) {
        put(key, label, "number", value, invisibleToAgent)
    }

    /**
     * Sets a key-value pair with an associated string value type.
     *
     * @param key A stringified key for the property being sent.
     * @param label A stringified label that informs a human name to the value if the host chooses to display it.
     * @param value A stringified value.
     */
    fun set(key: String, label: String, value: String) = put(key, label, value)

    /**
     * @param key A stringified key for the property being sent.
     * @param label A stringified label that informs a human name to the value if the host chooses to display it.
     * @param value A stringified value.
     * @param invisibleToAgent Hide on the agent side.
     */
    @JvmOverloads
    fun put(key: String, label: String, value: String, invisibleToAgent: Boolean = false) {
        put(key, label, "string", value, invisibleToAgent)
    }

    /**
     * Sets a key-value pair with an associated date value type.
     *
     * @param key A stringified key for the property being sent.
     * @param label A stringified label that informs a human name to the value if the host chooses to display it.
     * @param date A Date object.
     */
    fun set(key: String, label: String, date: Date) = put(key, label, date)

    /**
     * @param key A stringified key for the property being sent.
     * @param label A stringified label that informs a human name to the value if the host chooses to display it.
     * @param date A Date object.
     * @param invisibleToAgent Hide on the agent side.
     */
    @JvmOverloads
    fun put(key: String, label: String, date: Date, invisibleToAgent: Boolean = false) {
        // Dates are stored as epoch milliseconds (Long). For example, Date(1000) is stored as
        // 1000L. getDate also accepts Date and Double for data that arrived by other paths.
        put(key, label, "date", date.time, invisibleToAgent)
    }

    /**
     * Sets a key-value pair with an associated boolean value type.
     *
     * @param key A stringified key for the property being sent.
     * @param label A stringified label that informs a human name to this value if the host chooses to display it.
     * @param value A Boolean representing either true or false.
     */
    fun set(key: String, label: String, value: Boolean) = put(key, label, value)

    /**
     * @param key A stringified key for the property being sent.
     * @param label A stringified label that informs a human name to this value if the host chooses to display it.
     * @param value A Boolean representing either true or false.
     * @param invisibleToAgent hide on the agent side.
     */
    @JvmOverloads
    fun put(key: String, label: String, value: Boolean, invisibleToAgent: Boolean = false) {
        put(key, label, "boolean", value, invisibleToAgent)
    }

    /**
     * @param key A stringified key for the property being sent.
     * @param label A stringified label that informs a human name to the value if the host chooses to display it.
     * @param type The value type.
     * @param value The value.
     * @param invisibleToAgent hide on the agent side.
     */
    @JvmOverloads
    fun put(key: String, label: String, type: String, value: Any, invisibleToAgent: Boolean = false) {
        // Every typed put builds this same four-field payload and replaces any existing entry for
        // the key as a whole. The getters only read the "type" and "value" fields.
        val payload = HashMap<String, Any?>()
        payload["label"] = label
        payload["type"] = type
        payload["value"] = value
        payload["invisible_to_agent"] = invisibleToAgent
        data[key] = payload
    }

    /**
     * The caller's map is stored as is, not copied. Later changes the caller makes to it show up
     * here and in getData.
     */
    fun putObject(key: String, value: HashMap<String, Any?>) {
        data[key] = value
    }

    /**
     * @param key A stringified key for the custom data property you need the value for.
     *
     * @return the float value associated with a previously set custom data property with the same key.
     */
    fun getFloat(key: String): Float {
        // A missing key, a null entry or a mismatched type all return 0f, so a stored zero cannot
        // be told apart from absence.
        if (!data.containsKey(key)) {
            return 0f
        }
        val value = data[key] ?: return 0f
        // The tag must match exactly. Float and Int values share "number", so either getter may
        // read the other's entry.
        if (value["type"] != "number") {
            return 0f
        }

        // Only Double or Float values are read here. Any other stored number under "number", such
        // as an Int from put, yields 0f.
        if (value["value"] is Double) {
            val downcastedValue = value["value"]

            if (downcastedValue is Double) {
                return downcastedValue.toFloat()
            }
        } else if (value["value"] is Float) {
            val downcastedValue = value["value"]

            if (downcastedValue is Float) {
                return downcastedValue
            }
        }
        return 0f
    }

    /**
     * @param key A stringified key for the custom data property you need the value for.
     *
     * @return the Url value associated with a previously set custom data property with the same key.
     */
    fun getURL(key: String): String? {
        if (!data.containsKey(key)) {
            return null
        }
        val value = data[key] ?: return null
        return if (value["type"] != "url") {
            null
        } else value["value"] as? String
    }

    /**
     * @param key A stringified key for the custom data property you need the value for.
     *
     * @return the Int value associated with a previously set custom data property with the same key.
     */
    fun getInt(key: String): Int {
        if (!data.containsKey(key)) {
            return 0
        }
        val value = data[key] ?: return 0
        if (value["type"] != "number") {
            return 0
        }

        if (value["value"] is Double) {
            val downcastedValue = value["value"]

            // The value is truncated toward zero, so 2.9 gives 2 and -2.9 gives -2.
            if (downcastedValue is Double) {
                return downcastedValue.toInt()
            }
        } else if (value["value"] is Int) {
            val downcastedValue = value["value"]

            if (downcastedValue is Int) {
                return downcastedValue
            }
        }
        return 0
    }

    /**
     * @param key A stringified key for the custom data property you need the value for.
     *
     * @return the string value associated with a previously set custom data property with the same key.
     */
    fun getString(key: String): String? {
        if (!data.containsKey(key)) {
            return null
        }
        val value = data[key] ?: return null
        return if (value["type"] != "string") {
            null
        } else value["value"] as? String
    }

    /**
     * @param key A stringified key for the custom data property you need the value for.
     *
     * @return the boolean value associated with a previously set custom data property with the same key.
     */
    fun getBoolean(key: String): Boolean {
        if (!data.containsKey(key)) {
            return false
        }
        val value = data[key] ?: return false
        if (value["type"] != "boolean") {
            return false
        }
        val `object` = value["value"]
        return if (`object` is Boolean) {
            `object`
        } else false
    }

    /**
     * @param key A stringified key for the custom data property you need the value for.
     *
     * @return the Date value associated with a previously set custom data property with the same key.
     */
    fun getDate(key: String): Date? {
        if (!data.containsKey(key)) {
            return null
        }
        val value = data[key] ?: return null
        if (value["type"] != "date") {
            return null
        }

        if (value["value"] is Long) {
            val downcastedValue = value["value"]

            if (downcastedValue is Long) {
                return Date(downcastedValue)
            }
        } else if (value["value"] is Date) {
            val downcastedValue = value["value"]

            if (downcastedValue is Date) {
                return downcastedValue
            }
        } else if (value["value"] is Double) {
            val downcastedValue = value["value"]

            if (downcastedValue is Double) {
                // Fractional milliseconds are dropped, so 1000.7 becomes Date(1000).
                val newDate = downcastedValue.toLong()
                return Date(newDate)
            }
        }
        return null
    }

    /**
     * Returns an unmodifiable view of the stored data.
     */
    fun getData(): Map<String, Map<String, Any?>> {
        // The outer map is a fresh copy, so later puts are not reflected in it. The inner maps are
        // views over the live payloads.
        val immutableData = HashMap<String, Map<String, Any?>>()
        for (entry in data.entries) {
            immutableData[entry.key] = Collections.unmodifiableMap(entry.value)
        }
        return Collections.unmodifiableMap(immutableData)
    }

    fun getMap(): Map<String, Any?> {
        // This is a flat copy of the outer map. Each value is still the unmodifiable inner view
        // from getData.
        return Collections.unmodifiableMap(HashMap<String, Any?>(getData()))
    }
}
