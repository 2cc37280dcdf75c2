package co.lorbemex.android.api.request

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * Used for channel escalation.
 */
class EscalationRequest {

    /**
     * Create escalation request without a deflection channel
     */
    constructor() {
        deflectionChannel = null
    }

    /**
     * Create escalation request for virtual agent
     */
    private constructor(@Suppress("UNUSED_PARAMETER") variant: Int) {
        // The argument is ignored; it only sets this private constructor apart from the public
        // no-arg one.
        deflectionChannel = "virtual_agent"
    }

    /**
     * The channel in which the end-user would like to be escalated to.
     */
    @SerializedName("deflection_channel")
    private val deflectionChannel: String?

    override fun equals(o: Any?): Boolean {
        // Equality depends only on deflectionChannel, so any two no-arg instances are equal.
        if (this === o) return true
        if (o !is EscalationRequest) return false

        val that = o as EscalationRequest?
        return deflectionChannel == that!!.deflectionChannel
    }

    override fun hashCode(): Int {
        // A null channel hashes to 0, matching equals.
        return if (deflectionChannel != null) deflectionChannel.hashCode() else 0
    }

    override fun toString(): String {
        return "EscalationRequest(deflectionChannel=" + deflectionChannel + ")"
    }

    companion object {
        /**
         * The constructor is private, so this is the only instance with "virtual_agent" as its
         * channel.
         */
        val VIRTUAL_AGENT = EscalationRequest(0)
    }
}
