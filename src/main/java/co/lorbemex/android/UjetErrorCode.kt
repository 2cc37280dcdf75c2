package co.lorbemex.android

/**
 * Specific and static error codes & their corresponding messages
 */
enum class UjetErrorCode(val errorCode: Int, val message: String) {
    /**
     * Device's network is offline
     */
    NETWORK_ERROR(
            1,
            "Network is not available."
    ),

    /**
     * Authentication failed
     */
    AUTHENTICATION_ERROR(
            100,
            "Authentication failed."
    ),

    /**
     * User JWT has failed authentication
     */
    AUTHENTICATION_JWT_ERROR(
            101,
            "Authentication failed by JWT."
    ),

    /**
     * VoIP connection failure
     */
    VOIP_CONNECTION_ERROR(
            1000,
            "Couldn't establish the connection of VoIP."
    ),

    /**
     * Tried to use VoIP without VoIP provider module
     */
    VOIP_LIBRARY_NOT_FOUND(
            1001,
            "Couldn't find VoIP library. Make sure that a UJET VoIP provider module is integrated."
    ),

    /**
     * Tried to use chat without chat provider module
     */
    CHAT_LIBRARY_NOT_FOUND(
            1100,
            "Couldn't find Chat library. Make sure that a UJET chat provider module is integrated."
    );

    /**
     * Error codes must stay unique, because lookups return the first match in declaration order.
     */
    companion object {
        /**
         * @param code error code
         *
         * @return if the error code exists
         */
        @JvmStatic
        fun hasErrorCode(code: Int): Boolean {
            // This is a linear scan over values(), which allocates a new array on every call.
            return UjetErrorCode.values().firstOrNull { it.errorCode == code } != null
        }

        /**
         * @param code error code
         *
         * @return the message corresponding to the error code or "Unknown error code: {code}" if the error code doesn't exist
         */
        @JvmStatic
        fun getErrorString(code: Int): String {
            // Only this wrapper is @JvmStatic. Java callers reach getErrorMessage through
            // Companion.
            return getErrorMessage(code)
        }

        /**
         * @param code error code
         *
         * @return the message corresponding to the error code or "Unknown error code: {code}" if the error code doesn't exist
         */
        fun getErrorMessage(code: Int): String {
            // An unknown code yields a generated message. For example, 42 gives "Unknown error
            // code: 42".
            return UjetErrorCode.values().firstOrNull { it.errorCode == code }?.message ?: "Unknown error code: $code"
        }
    }
}
