package co.lorbemex.android.app.chat

/**
 * Where the "download transcript" action is hidden; the ordinal is the company setting's value.
 */
enum class DownloadChatTranscriptVisibilityOption {
    SHOW_ALL,
    HIDE_FROM_OPTIONS_MENU,
    HIDE_FROM_POST_CHAT_SCREEN,
    HIDE_ALL
}
