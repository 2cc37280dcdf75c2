/*
 * Outgoing message that serializes a server message id into JSON, together with a fixed type and
 * visibility value.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.chat.message.base.SendableChatMessage
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

class ServerMessage(
    messageId: Int,
    localId: Int,
    timestamp: Date
) : SendableChatMessage(localId, timestamp) {

    /**
     * Declared nullable, but only ever set from a non-null Int at construction.
     */
    private var messageId: Int? = messageId

    override fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            json.put("type", "server_message")
            json.put("visibility", "task_virtual_agent")
            json.put("message_id", messageId)
        } catch (e: JSONException) {
            // On failure the warning is logged and whatever keys were already put are returned.
            logger.w(e,"failed convert task va message to json")
        }
        return json
    }
}
