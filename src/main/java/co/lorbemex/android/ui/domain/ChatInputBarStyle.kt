package co.lorbemex.android.ui.domain

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * Styling configuration for chat input bar.
 * Within the chat screen:
 *   - send button
 *   - text input box
 *   - escalate icon
 *   - action items menu icon
 */
data class ChatInputBarStyle(
        @SerializedName("background_color_reference")
        var backgroundColor: String? = null,
        @SerializedName("input_field")
        var inputField: ChatInputFieldStyle? = null,
        @SerializedName("top_border")
        var topBorder: BorderStyle? = null,
        @SerializedName("escalate_icon")
        var escalateIcon: IconStyle? = null,
        @SerializedName("chat_actions_menu_icon")
        var chatActionsMenuIcon: IconStyle? = null,
        @SerializedName("send_button")
        var sendButton: SendButtonStyle? = null
)
