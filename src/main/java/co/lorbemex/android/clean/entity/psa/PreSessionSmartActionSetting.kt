package co.lorbemex.android.clean.entity.psa

import co.lorbemex.android.clean.entity.menu.Menu
import co.lorbemex.android.clean.entity.menu.channel.Channel
import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * A menu's pre-session smart actions: what the user is asked for (verification, photo, video,
 * text) before a session on a channel with pre-session smart actions starts.
 */
class PreSessionSmartActionSetting {

    @SerializedName("enabled")
    val isEnabled: Boolean = false

    @SerializedName("verification")
    val verification: SmartActionSetting? = null

    @SerializedName("photo")
    val photo: SmartActionSetting? = null

    @SerializedName("video")
    val video: SmartActionSetting? = null

    @SerializedName("text")
    val text: SmartActionSetting? = null

    /**
     * Whether a photo is asked for.
     */
    val photoRequest: Boolean
        get() = photo?.enabled == true

    /**
     * Whether the pre-session smart actions run before a session of [menu] on [channel].
     */
    fun isEnabledFor(menu: Menu?, channel: Channel?): Boolean =
        isEnabled && menu != null && channel?.isPsaEnabled == true

    class SmartActionSetting {
        @SerializedName("enabled")
        val enabled: Boolean = false

        @SerializedName("title")
        val title: String? = null

        @SerializedName("description")
        val description: String? = null
    }
}
