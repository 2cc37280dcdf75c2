package co.lorbemex.android.clean.entity.menu.channel

/**
 * The chat channel of a menu.
 */
class ChatChannel : Channel()
