/*
 * Builds a short preview of the latest chat message, stamped with a UTC time string. It is exposed
 * both as a JSON object and as a map under the same two keys.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.modulemanager.EntryPointFactory
import co.lorbemex.android.modulemanager.entrypoints.chat.ChatMessage
import co.lorbemex.android.modulemanager.entrypoints.log.Logger
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

data class ChatMessagePreview(
    val message: String,
    val timestamp: String
) : ChatMessage {

    /**
     * It is declared in the body rather than the constructor, so equals, hashCode and copy ignore
     * the logger.
     */
    private val logger: Logger = EntryPointFactory.provideEntryPoint(Logger::class.java)

    companion object {
        // Times are formatted to milliseconds in GMT with a literal Z appended. The pattern itself
        // does not add the Z.
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }

        // The preview is stamped with the current time at the moment of the call.
        fun from(message: String): ChatMessagePreview {
            return ChatMessagePreview(
                message,
                dateFormat.format(Calendar.getInstance().time)
            )
        }
    }

    /**
     * If a put throws, the warning is logged and the object built so far is returned. So the
     * result is never null despite the nullable type.
     */
    override fun toJson(): JSONObject? {
        val json = JSONObject()
        return try {
            json.put("chat_preview", message)
            json.put("chat_preview_updated_at", timestamp)

            return json
        } catch (e: JSONException) {
            logger.w(e, "failed convert message preview to json")
            json
        }
    }

    /**
     * This uses the same keys as toJson, without any JSON exception handling.
     */
    override fun toMap(): HashMap<String, Any?> {
        return hashMapOf(
            "chat_preview" to message,
            "chat_preview_updated_at" to timestamp
        )
    }
}
