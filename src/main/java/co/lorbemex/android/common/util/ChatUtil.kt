/*
 * Decides whether a transcript-download entry point is hidden, based on an integer visibility
 * setting read from the shared Configuration instance.
 */
package co.lorbemex.android.common.util

import co.lorbemex.android.app.chat.DownloadChatTranscriptVisibilityOption
import co.lorbemex.android.internal.Configuration

class ChatUtil {
    companion object {
        fun isTranscriptOptionHidden(visibilityOption: DownloadChatTranscriptVisibilityOption): Boolean {
            val hideValue = Configuration.instance.hideDownloadChatTranscript
            // Values 0 to 3 map to the four options and any other value maps to SHOW_ALL; HIDE_ALL
            // hides every entry point, while setting 2 hides the post-chat screen option but not
            // the options menu one.
            val hideOption = when (hideValue) {
                0 -> DownloadChatTranscriptVisibilityOption.SHOW_ALL
                1 -> DownloadChatTranscriptVisibilityOption.HIDE_FROM_OPTIONS_MENU
                2 -> DownloadChatTranscriptVisibilityOption.HIDE_FROM_POST_CHAT_SCREEN
                3 -> DownloadChatTranscriptVisibilityOption.HIDE_ALL
                else -> DownloadChatTranscriptVisibilityOption.SHOW_ALL
            }

            return hideOption == DownloadChatTranscriptVisibilityOption.HIDE_ALL || hideOption == visibilityOption
        }
    }
}
