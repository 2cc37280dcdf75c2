package co.lorbemex.android.service.chat.push

/**
 * A chat push notification, for the chat with [chatId].
 */
abstract class ChatPushEvent(val chatId: Int)

/**
 * Events that carry the text the push shows to the end user.
 */
abstract class ChatPushMessageEvent(chatId: Int, val endUserMessage: String) : ChatPushEvent(chatId)

class ChatMessageReceived(chatId: Int, message: String) : ChatPushMessageEvent(chatId, message)

class ChatAssigned(chatId: Int, message: String) : ChatPushMessageEvent(chatId, message)

class ChatEnded(chatId: Int, message: String) : ChatPushMessageEvent(chatId, message)

class CustomNotification(chatId: Int, message: String) : ChatPushMessageEvent(chatId, message)

class ChatDismissed(chatId: Int) : ChatPushEvent(chatId)

class ChatChannelCreated(chatId: Int, val channelSid: String) : ChatPushEvent(chatId)

class ChatTransferred(chatId: Int) : ChatPushEvent(chatId)
