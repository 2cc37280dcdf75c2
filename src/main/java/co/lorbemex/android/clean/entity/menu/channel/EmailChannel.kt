/*
 * Email channel whose enabled state depends on its deflection type and on a well-formed address.
 */
package co.lorbemex.android.clean.entity.menu.channel

import android.util.Patterns
import co.lorbemex.android.commons.libs.uson.SerializedName
import co.lorbemex.android.data.constant.EmailDeflectionType

class EmailChannel: Channel() {
    @SerializedName("email")
    var email: String? = null

    @SerializedName("instruction_message")
    var instructionMessage: String? =  null

    @SerializedName("recaptcha_enabled")
    private val recaptchaEnabled: Boolean? = false

    @SerializedName("deflection_type")
    private var rawDeflectionType: String? = null

    /**
     * Linear search for the constant whose value equals the raw string; null when none matches.
     */
    val deflectionType: EmailDeflectionType?
        get() {
            for (type in EmailDeflectionType.values()) {
                if (type.value == rawDeflectionType) {
                    return type
                }
            }
            return null
        }

    override val isEnabled: Boolean
        get() {
            // An after-hours type enables the channel even with the flag off or no address.
            if (deflectionType == EmailDeflectionType.AFTER_HOURS) {
                return true
            }

            // The local copy allows the smart cast. For example, flag on with email "support"
            // fails Android's address pattern and gives false.
            val email = this.email
            return (super.isEnabled && !email.isNullOrEmpty() &&
                    Patterns.EMAIL_ADDRESS.matcher(email).matches())
        }
}
