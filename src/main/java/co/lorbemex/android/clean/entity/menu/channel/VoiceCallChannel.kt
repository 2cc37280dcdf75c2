/*
 * Voice call settings parsed from the menu, used as the source for the derived scheduled, instant,
 * PSTN and voicemail entries.
 */
package co.lorbemex.android.clean.entity.menu.channel

import co.lorbemex.android.commons.libs.uson.SerializedName

class VoiceCallChannel: Channel() {
    @SerializedName("phone_number")
    var phoneNumber: String? = null

    @SerializedName("schedule_deflection_type")
    var deflectionType: String? = null

    @SerializedName("recording_option")
    var recordingOption: String? = null

    @SerializedName("instant_enabled")
    var isInstantEnabled: Boolean? = null
        /**
         * The setter is private, so outside code cannot change it after parsing; derived channels
         * treat null as false.
         */
        private set

    @SerializedName("schedule_enabled")
    var isScheduleEnabled: Boolean? = null
        private set

    @SerializedName("voicemail_enabled")
    private var voicemailEnabled: Boolean? = null

    @SerializedName("voicemail_reason")
    var voicemailReason: String? = null

    /**
     * Null and empty strings both count as no number.
     */
    fun hasPhoneNumber(): Boolean {
        return !phoneNumber.isNullOrEmpty()
    }

    fun hasVoicemailReason(): Boolean {
        return !voicemailReason.isNullOrEmpty()
    }
}
