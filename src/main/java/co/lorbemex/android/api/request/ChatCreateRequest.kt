/*
 * Holds the body of a chat creation request: the top-level flags plus an optional nested Chat with
 * language, greeting, menu id, ticket id and custom data. chat stays null unless the caller sets
 * it.
 */
package co.lorbemex.android.api.request

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * Body of a chat creation request.
 */
class ChatCreateRequest {

    @SerializedName("verifiable")
    var verifiable: Boolean = false

    @SerializedName("chat")
    var chat: Chat? = null

    @SerializedName("cobrowsable")
    var cobrowsable: Boolean = false

    /**
     * cobrowsable is not part of this string.
     */
    override fun toString(): String {
        return "ChatCreateRequest{" +
                "chat=" + chat +
                ", verifiable=" + verifiable +
                '}'
    }

    class Chat {
        @SerializedName("lang")
        var language: String? = null
        @SerializedName("greeting")
        var greeting: String? = null
        /**
         * This is a non-null Int that defaults to 0, unlike the nullable menuId in
         * CallCreateRequest.
         */
        @SerializedName("menu_id")
        var menuId: Int = 0

        /**
         * @see [CustomData].
         */
        @SerializedName("custom_data")
        var customData = CustomData()
        @SerializedName("ticket_id")
        var ticketId: String? = null

        /**
         * greeting and customData are left out. A null language or ticketId prints as 'null'
         * inside the quotes.
         */
        override fun toString(): String {
            return "Chat{" +
                    "menuId=" + menuId +
                    ", language='" + language + '\'' +
                    ", ticketId='" + ticketId + '\'' +
                    '}'
        }
    }

    class CustomData {
        /**
         * The signed custom data.
         */
        @SerializedName("signed")
        var signedCustomData: String? = null

        @SerializedName("unsigned")
        var unsignedCustomData: Map<String, Map<String, Any?>>? = null
    }
}
