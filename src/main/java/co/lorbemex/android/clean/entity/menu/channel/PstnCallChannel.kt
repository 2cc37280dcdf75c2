/*
 * Phone call entry. Built from an instant channel, it is always enabled and has no number. Built
 * from a voice channel, it copies the number and is enabled only if that number is non-empty.
 */
package co.lorbemex.android.clean.entity.menu.channel

class PstnCallChannel : Channel {
    val phoneNumber: String?

    constructor(instantCallChannel: InstantCallChannel) : super(instantCallChannel) {
        setEnabled(true)
        phoneNumber = null
    }

    constructor(voiceCallChannel: VoiceCallChannel) : super(voiceCallChannel) {
        setEnabled(voiceCallChannel.hasPhoneNumber())
        this.phoneNumber = voiceCallChannel.phoneNumber
    }
}
