/*
 * Groups optional, mutable settings for a chat header, where each property stays null until
 * explicitly set.
 */
package co.lorbemex.android.modulemanager.common.ui.domain

data class ChatHeaderStyle(
    var textContent: String? = null,
    var font: FontStyle? = null,
    var messageTrayVisible: Boolean? = null,
    var agentIconVisible: Boolean? = null,
    var divider: DividerStyle? = null,
)
