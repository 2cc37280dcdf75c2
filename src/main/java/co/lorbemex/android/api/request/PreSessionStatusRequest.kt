/*
 * Wraps one smart action status report under "smart_action". Data is an inner class, so each
 * instance must be created through an existing request, as request.Data(...) in Kotlin. It is then
 * attached with setPreSessionData. Of its fields, only endedAt may be null.
 */
package co.lorbemex.android.api.request

import co.lorbemex.android.commons.libs.uson.SerializedName

class PreSessionStatusRequest {
    @SerializedName("smart_action")
    private var preSessionData: Data? = null

    inner class Data(
        @field:SerializedName("type")
        private var type: String,
        @field:SerializedName("notified_at")
        private var notifiedAt: String,
        @field:SerializedName("ended_at")
        private var endedAt: String?,
        @field:SerializedName("mandatory")
        private var mandatory: Boolean,
        @field:SerializedName("number_of_photos")
        private var photosCount: Int,
        @field:SerializedName("status")
        private var status: String
    )

    companion object {
        @JvmStatic
        fun setPreSessionData(request: PreSessionStatusRequest, preSessionData: Data?) {
            request.preSessionData = preSessionData
        }
    }
}
