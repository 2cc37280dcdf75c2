/*
 * Parses a JSON object string into a map of string keys to string values.
 */
package ixbenia

import android.util.Log
import org.json.JSONException
import org.json.JSONObject

fun String.parseJsonToMap(): Map<String, String> {
    val map = mutableMapOf<String, String>()
    try {
        val jsonObject = JSONObject(this)
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = jsonObject.getString(key)
            map[key] = value
        }
    } catch (e: JSONException) {
        // Errors are logged, not thrown, so the map keeps only the entries read before the
        // failure.
        Log.e("Ixbenia", "Error parsing JSON: $this \n" + e.message)
    }
    return map
}
