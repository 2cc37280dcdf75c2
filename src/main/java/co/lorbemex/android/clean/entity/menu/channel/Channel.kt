/*
 * Base type for menu channels. It holds the deserialized flags shared by every kind and derives
 * after-hours and over-capacity states from the deflection reason. Subclasses may override
 * isEnabled. The copy constructor lets derived call channels start from a parsed channel before
 * they reset enabled.
 */
package co.lorbemex.android.clean.entity.menu.channel

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * Base Channel Entity
 */
abstract class Channel() {
    // The boolean "enabled" getter will be overridden per a specific channel rules
    @SerializedName("enabled")
    private var enabled: Boolean = false

    @SerializedName("menu_id")
    private var menuId: Int? = null

    @SerializedName("subtitle")
    private var subtitle: String? = null

    @SerializedName("deflected")
    private var isDeflected: Boolean = false

    @SerializedName("deflected_reason")
    var deflectionReason: String? = null

    @SerializedName("pre_session_smart_action")
    var isPsaEnabled: Boolean = false

    @SerializedName("virtual_agent_available")
    var isVirtualAgentAvailable: Boolean = false

    /**
     * Both states need the deflected flag and an exact reason match, so "after_hours" with
     * deflected false gives false.
     */
    val isAfterHours: Boolean
        get() = isDeflected && DEFLECTION_REASON_AFTER_HOURS == deflectionReason

    val isOverCapacity: Boolean
        get() = isDeflected && DEFLECTION_REASON_OVER_CAPACITY == deflectionReason

    open val isEnabled: Boolean
        get() = enabled

    constructor(channel: Channel) : this() {
        this.menuId = channel.menuId
        // This copies the source's isEnabled, which may be an overridden rule rather than its raw
        // flag. Subclass init blocks run afterward and can replace it.
        setEnabled(channel.isEnabled)
        this.subtitle = channel.subtitle
        this.isDeflected = channel.isDeflected
        this.deflectionReason = channel.deflectionReason
        this.isPsaEnabled = channel.isPsaEnabled
        this.isVirtualAgentAvailable = channel.isVirtualAgentAvailable
    }

    // use this function to set the enabled value
    open fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    companion object {
        private const val DEFLECTION_REASON_AFTER_HOURS = "after_hours"
        private const val DEFLECTION_REASON_OVER_CAPACITY = "over_capacity"
    }
}
