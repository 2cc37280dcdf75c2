package co.lorbemex.android.data.model

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * Expected wait of a menu: overall [seconds] and per channel (GET menus/{menuId}/wait_times).
 */
class WaitTimes {
    @SerializedName("menu_id")
    var menuId: Int = 0

    @SerializedName("seconds")
    var seconds: Int = 0

    @SerializedName("voice_call")
    var voiceCall: ChannelWaitTime? = null

    @SerializedName("chat")
    var chat: ChannelWaitTime? = null

    /**
     * The wait of a voice call, or the overall wait when the menu gives none for calls.
     */
    fun getCallWaitTime(): Int = voiceCall?.seconds ?: seconds

    class ChannelWaitTime {
        @SerializedName("seconds")
        var seconds: Int = 0

        @SerializedName("queue_size")
        var queueSize: Int = 0
    }
}
