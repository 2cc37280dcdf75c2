/*
 * String identifiers for chat modules; some values differ from their constant names.
 */
package co.lorbemex.android.modulemanager.entrypoints.chat

object Constants {
    const val TWILIO_CHAT_MODULE = "twilio_chat"
    const val TWILIO_CONVERSATIONS = "twilio_conversations"
    const val VONAGE_CHAT_MODULE = "nexmo_chat"
    const val VONAGE_CONVERSATIONS = "nexmo_conversations"
}
