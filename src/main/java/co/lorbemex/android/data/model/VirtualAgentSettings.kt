package co.lorbemex.android.data.model

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * Virtual agent settings of a menu for one channel
 * (GET menus/{menuId}/virtual_agent_settings?lang=&channel=).
 */
class VirtualAgentSettings {
    @SerializedName("enabled")
    var isEnabled: Boolean = false
}
