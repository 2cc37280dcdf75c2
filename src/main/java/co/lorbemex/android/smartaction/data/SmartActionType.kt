package co.lorbemex.android.smartaction.data

/**
 * Smart action types. [value] is the push notification type of the actions an agent can request;
 * the other types are steps or sources inside an action and come from no push.
 */
enum class SmartActionType(val value: String?) {
    PHOTO("request_photo"),
    VIDEO("request_video"),
    TEXT("request_text"),
    SCREENSHOT("request_screenshot"),
    VERIFICATION("request_verify"),
    COBROWSE("cobrowse"),
    TAKE_PHOTO(null),
    SELECT_PHOTO_FROM_LIBRARY(null),
    PHOTO_CONFIRMATION(null),
    SCREENSHOT_PREVIEW(null),
    VIDEO_PREVIEW(null);

    companion object {
        /**
         * Returns the type whose push value is [value], or null when no type has it.
         */
        @JvmStatic
        fun fromValue(value: String?): SmartActionType? =
            if (value == null) null else values().firstOrNull { it.value == value }
    }
}
