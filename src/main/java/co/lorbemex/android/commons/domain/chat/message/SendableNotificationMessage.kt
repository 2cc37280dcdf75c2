/*
 * Outgoing notification that serializes to JSON with type "noti" and the given event name. It adds
 * the detail object only when one was supplied.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.chat.message.base.SendableChatMessage
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

class SendableNotificationMessage(
    localId: Int,
    timestamp: Date,
    private val event: String,
    private val detail: JSONObject? = null
) : SendableChatMessage(localId, timestamp) {

    override fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            json.put("type", "noti")
            json.put("event", event)
            // With no detail, the "detail" key is left out entirely rather than written as null.
            if (detail != null) {
                json.put("detail", detail)
            }
        } catch (e: JSONException) {
            // A JSON error is only logged, and the partly filled object is still returned.
            logger.w(e, "failed convert notification message to json")
        }
        return json
    }
}
