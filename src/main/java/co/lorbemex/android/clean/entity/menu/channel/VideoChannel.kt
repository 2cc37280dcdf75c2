package co.lorbemex.android.clean.entity.menu.channel

/**
 * The video call channel of a menu.
 */
class VideoChannel : Channel()
