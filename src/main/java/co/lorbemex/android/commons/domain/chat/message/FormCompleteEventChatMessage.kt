/*
 * Builds the outgoing form_complete message: a top-level signature plus a nested data object with
 * status, smart action id and event timestamp. Error details are attached only when the status is
 * not success, compared after trimming and lowercasing. The constructor is public, so
 * createPending is only a wrapper taking the same arguments in the same order.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.chat.message.base.SendableChatMessage
import java.util.Date
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class FormCompleteEventChatMessage(
    private val signature: String?,
    val status: String?,
    val smartActionId: Int?,
    private val errorCode: String?,
    private val errorMessage: String?,
    private val eventTimestamp: String?,
    localId: Int,
    timestamp: Date
) : SendableChatMessage(localId, timestamp) {

    override fun toJson(): JSONObject {
        val result = JSONObject()
        try {
            result.put("type", "form_complete")
            result.put("local_id", localId)
            result.put("signature", signature)

            val data = JSONObject()
            data.put("status", status)
            data.put("smart_action_id", smartActionId)

            // Example: " Success " becomes "success" and skips details; a null status yields null,
            // which differs from "success", so details is still added.
            if (status?.trim()?.lowercase(Locale.ROOT) != "success") {
                val details = JSONObject()
                details.put("error_code", errorCode)
                details.put("message", errorMessage)
                data.put("details", details)
            }

            // Put after details but still inside data; this is the event's own timestamp string,
            // not the message Date.
            data.put("timestamp", eventTimestamp)
            result.put("data", data)
        } catch (e: JSONException) {
            logger.w(e, "failed to convert form complete event message to json")
        }
        return result
    }

    companion object {
        @Suppress("LongParameterList")
        @JvmStatic
        fun createPending(
            signature: String?,
            status: String?,
            smartActionId: Int?,
            errorCode: String?,
            errorMessage: String?,
            eventTimestamp: String?,
            localId: Int,
            timestamp: Date
        ): FormCompleteEventChatMessage {
            return FormCompleteEventChatMessage(
                signature, status, smartActionId, errorCode, errorMessage, eventTimestamp, localId, timestamp
            )
        }
    }
}
