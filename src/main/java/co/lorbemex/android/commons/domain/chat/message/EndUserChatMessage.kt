/*
 * Models a text message typed by the end user, either pending (local id and date only) or sent
 * (also a server id and server timestamp). Both constructors are private, so instances come only
 * from the companion factories. toJson builds the outgoing payload from the text, and
 * messageByEndUser puts the message on the end-user side.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.chat.message.base.SendableChatMessage
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

internal class EndUserChatMessage : SendableChatMessage {

    var message: String
        private set

    /**
     * Pending form: no server id or server timestamp reaches the base class.
     */
    private constructor(localId: Int, status: Date, message: String) : super(localId, status) {
        this.message = message
    }

    private constructor(
        localId: Int,
        serverId: String,
        status: Date,
        message: String,
        timestamp: Long
    ) : super(localId, serverId, status, timestamp) {
        this.message = message
    }

    /**
     * On JSONException the error is only logged, and the object filled so far is returned.
     */
    override fun toJson(): JSONObject {
        val result = JSONObject()

        try {
            result.put("type", "text")
            result.put("local_id", localId)
            result.put("content", message)
        } catch (e: JSONException) {
            logger.w(e, "failed convert end user message to json")
        }

        return result
    }

    override fun messageByEndUser(): Boolean {
        return true
    }

    companion object {
        @JvmStatic
        fun createPending(
            localId: Int,
            timestamp: Date,
            message: String
        ): EndUserChatMessage {
            return EndUserChatMessage(localId, timestamp, message)
        }

        @JvmStatic
        fun createSent(
            localId: Int,
            sid: String,
            timestamp: Date,
            message: String,
            serverTimeStamp: Long
        ): EndUserChatMessage {
            return EndUserChatMessage(localId, sid, timestamp, message, serverTimeStamp)
        }
    }
}
