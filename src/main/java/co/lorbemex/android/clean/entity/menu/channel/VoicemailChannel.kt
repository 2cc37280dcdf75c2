/*
 * Voicemail entry enabled only when the voice channel has a non-empty voicemail reason, which it
 * keeps.
 */
package co.lorbemex.android.clean.entity.menu.channel

class VoicemailChannel(voiceCallChannel: VoiceCallChannel): Channel(voiceCallChannel) {
    val voicemailReason: String? = voiceCallChannel.voicemailReason

    init {
        setEnabled(voiceCallChannel.hasVoicemailReason())
    }
}
