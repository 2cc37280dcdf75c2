/*
 * Chat push event signalling that a chat's check-in timed out.
 */
package co.lorbemex.android.service.chat.push

class CheckInTimedOut(chatId: Int) : ChatPushEvent(chatId)
