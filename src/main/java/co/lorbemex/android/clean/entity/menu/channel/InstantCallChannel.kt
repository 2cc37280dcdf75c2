/*
 * Instant-call entry derived from a voice channel; enabled only when isInstantEnabled is true.
 */
package co.lorbemex.android.clean.entity.menu.channel

class InstantCallChannel(voiceCallChannel: VoiceCallChannel)
    : Channel(voiceCallChannel) {

    init {
        setEnabled(voiceCallChannel.isInstantEnabled == true)
    }
}
