/*
 * Chat push event asking for a check-in, with an optional reason.
 */
package co.lorbemex.android.service.chat.push

class CheckInRequired(chatId: Int, val reason: String?) : ChatPushEvent(chatId)
