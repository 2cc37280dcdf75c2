/*
 * Scheduled-call entry from a voice channel; enabled only when isScheduleEnabled is true, and it
 * keeps the given deflection type string.
 */
package co.lorbemex.android.clean.entity.menu.channel

class ScheduledCallChannel(voiceCallChannel: VoiceCallChannel,
                           val scheduleDeflectionType: String?)
    : Channel(voiceCallChannel) {

    init {
        setEnabled(voiceCallChannel.isScheduleEnabled == true)
    }
}
