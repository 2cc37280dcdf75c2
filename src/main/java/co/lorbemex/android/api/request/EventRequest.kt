/*
 * Describes a named event as JSON: an "event" object holds a "name" and a "payload". Every payload
 * field defaults to null, so callers set only the fields that event needs.
 */
package co.lorbemex.android.api.request

import co.lorbemex.android.commons.libs.uson.SerializedName

data class EventRequest(
    @SerializedName("event")
    private val event: EventRequestData
) {
    companion object
    data class EventRequestData(
        @SerializedName("name")
        private val name: String,
        @SerializedName("payload")
        private val payload: EventRequestPayload
    )

    data class EventRequestPayload(
        @SerializedName("title")
        private val title: String? = null,
        @SerializedName("button_title")
        private val buttonTitle: String? = null,
        @SerializedName("name")
        private val name: String? = null
    )
}
