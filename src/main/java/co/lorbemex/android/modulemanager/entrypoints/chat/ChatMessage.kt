package co.lorbemex.android.modulemanager.entrypoints.chat

import org.json.JSONObject

/**
 * A message a chat transport can send.
 */
interface ChatMessage {
    fun toJson(): JSONObject?

    /**
     * The fields of [toJson] as a map.
     */
    fun toMap(): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        toJson()?.let { json ->
            json.keys().forEach { key -> map[key] = json.opt(key) }
        }
        return map
    }
}
