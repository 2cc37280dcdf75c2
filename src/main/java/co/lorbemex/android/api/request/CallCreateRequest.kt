/*
 * Holds the body of a call creation request. Each property's SerializedName gives its key, and the
 * nested Call and CustomData become nested objects. Call and CustomData start out as fresh empty
 * instances, so a caller fills them in place instead of assigning new ones.
 */
package co.lorbemex.android.api.request

import co.lorbemex.android.commons.libs.uson.SerializedName
import java.util.Locale

/**
 * Body of a call creation request.
 *
 * Build the request body by using [Call] structure.
 */
internal class CallCreateRequest {
    /**
     * Whether the call should be verified.
     */
    @SerializedName("verifiable")
    var verifiable: Boolean = false
    @SerializedName("phone_number")
    var phoneNumber: String? = null
    @SerializedName("call")
    var call = Call()
    @SerializedName("cobrowsable")
    var cobrowsable: Boolean = false

    override fun toString(): String {
        // The phone number is shown only as present or absent, so the output reads like
        // "CallCreateRequest{verifiable=false, phoneNumber=true, cobrowsable=false, call=...}".
        return "%s{verifiable=%s, phoneNumber=%s, cobrowsable=%s, call=%s}".format(
            Locale.ENGLISH, "CallCreateRequest", verifiable, phoneNumber != null, cobrowsable, call
        )
    }

    /**
     * Every field here is nullable and starts as null, except customData.
     */
    class Call {
        @SerializedName("menu_id")
        var menuId: Int? = null
        @SerializedName("type")
        var callType: String? = null
        @SerializedName("voicemail_reason")
        var voicemailReason: String? = null
        @SerializedName("voip_provider")
        var voipProvider: String? = null

        /**
         * @see [CallCreateRequest.CustomData].
         */
        @SerializedName("custom_data")
        var customData = CustomData()

        @SerializedName("lang")
        var language: String? = null
        @SerializedName("scheduled_at")
        var scheduledAt: String? = null
        @SerializedName("ticket_id")
        var ticketId: String? = null

        @SerializedName("recording_permission")
        var recordingPermission: String? = null

        override fun toString(): String {
            // With a null argument, %d prints "null" instead of failing. customData and
            // recordingPermission are left out of this string.
            return "%s{menuId=%d, type=%s, voicemail=%s, voip=%s, lang=%s, scheduled=%s, ticketId=%s}".format(
                    Locale.ENGLISH,
                    Call::class.java.simpleName,
                    menuId,
                    callType,
                    voicemailReason,
                    voipProvider,
                    language,
                    scheduledAt,
                    ticketId
            )
        }
    }

    /**
     * [CustomData] defines custom data associated with the current call.
     */
    class CustomData {
        /**
         * The signed custom data.
         */
        @SerializedName("signed")
        var signedCustomData: String? = null
        /**
         * Maps each outer key to its own map of values, and stays null when there is no unsigned
         * data.
         */
        @SerializedName("unsigned")
        var unsignedCustomData: Map<String, Map<String, Any?>>? = null
    }
}
