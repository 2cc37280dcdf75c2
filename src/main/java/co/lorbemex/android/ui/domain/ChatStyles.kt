/*
 * Collects the chat screen's style sections into one object, with each property tied to a
 * snake_case key through SerializedName. Some keys differ from the property names, such as
 * timestamp for timeStamps. Three of the section types come from the shared module-manager
 * package.
 */
package co.lorbemex.android.ui.domain

import co.lorbemex.android.commons.libs.uson.SerializedName
import co.lorbemex.android.modulemanager.common.ui.domain.ChatActionsMenuStyle
import co.lorbemex.android.modulemanager.common.ui.domain.FormCardStyle
import co.lorbemex.android.modulemanager.common.ui.domain.PostSessionStyle

/**
 * Every section is nullable and defaults to null, so ChatStyles() with no arguments holds no
 * styling. The properties are var, so a section can be set after construction.
 */
data class ChatStyles(
        @SerializedName("back_button")
        var backButton: BackButtonStyle? = null,
        @SerializedName("header")
        var header: ChatHeaderStyle? = null,
        @SerializedName("end_chat_button")
        var endChatButton: EndButtonStyle? = null,
        @SerializedName("timestamp")
        var timeStamps: TimeStampStyle? = null,
        @SerializedName("system_message")
        var systemMessages: SystemMessageStyle? = null,
        @SerializedName("agent_message_bubble")
        var agentMessageBubbles: AgentMessageStyle? = null,
        @SerializedName("consumer_message_bubble")
        var consumerMessageBubbles: ConsumerMessageStyle? = null,
        @SerializedName("user_input_bar")
        var userInputBar: ChatInputBarStyle? = null,
        @SerializedName("chat_actions_menu")
        var chatActionsMenu: ChatActionsMenuStyle? = null,
        @SerializedName("content_card")
        var contentCard: ContentCardStyle? = null,
        @SerializedName("form_card")
        var formCard: FormCardStyle? = null,
        @SerializedName("post_session")
        var postSession: PostSessionStyle? = null
)
