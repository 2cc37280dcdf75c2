package co.lorbemex.android.common.util

import co.lorbemex.android.UjetPreferredChannel
import co.lorbemex.android.clean.entity.menu.channel.Channel
import co.lorbemex.android.clean.entity.menu.channel.ChatChannel
import co.lorbemex.android.clean.entity.menu.channel.InstantCallChannel

/**
 * Picks the channel the host app prefers among a menu's channels.
 */
object PreferredChannelUtil {

    /**
     * @return the chat channel (for [UjetPreferredChannel.UjetPreferredChannelChat]) or the
     * instant call channel (for [UjetPreferredChannel.UjetPreferredChannelCall]) among
     * [channels]; else `null`.
     */
    @JvmStatic
    fun getPreferredChannel(channels: List<Channel>, preferredChannel: UjetPreferredChannel?): Channel? {
        val preferred = when (preferredChannel) {
            UjetPreferredChannel.UjetPreferredChannelChat -> channels.firstOrNull { it is ChatChannel }
            UjetPreferredChannel.UjetPreferredChannelCall -> channels.firstOrNull { it is InstantCallChannel }
            else -> null
        }
        return preferred
    }
}
