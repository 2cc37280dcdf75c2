/*
 * Turns a menu's parsed channels into the ordered list of enabled entries. computeEnabledChannels
 * checks each channel's own enabled rule and whether EntryPointFactory reports chat or call entry
 * points. For a voice channel it builds up to four derived call entries. The result is kept in
 * enabledChannels and reused on later calls.
 */
package co.lorbemex.android.clean.entity.menu

import co.lorbemex.android.clean.entity.company.Company
import co.lorbemex.android.clean.entity.menu.channel.Channel
import co.lorbemex.android.clean.entity.menu.channel.ChatChannel
import co.lorbemex.android.clean.entity.menu.channel.EmailChannel
import co.lorbemex.android.clean.entity.menu.channel.ExternalDeflectionLinks
import co.lorbemex.android.clean.entity.menu.channel.InstantCallChannel
import co.lorbemex.android.clean.entity.menu.channel.PstnCallChannel
import co.lorbemex.android.clean.entity.menu.channel.ScheduledCallChannel
import co.lorbemex.android.clean.entity.menu.channel.VideoChannel
import co.lorbemex.android.clean.entity.menu.channel.VoiceCallChannel
import co.lorbemex.android.clean.entity.menu.channel.VoicemailChannel
import co.lorbemex.android.commons.libs.uson.SerializedName
import co.lorbemex.android.extensions.addIfTrue
import co.lorbemex.android.modulemanager.EntryPointFactory
import java.io.Serializable

data class Channels(
    @SerializedName("email") val emailChannel: EmailChannel? = null,
    @SerializedName("chat") val chatChannel: ChatChannel? = null,
    @SerializedName("video_call") val videoCallChannel: VideoChannel? = null,
    @SerializedName("voice_call") val voiceCallChannel: VoiceCallChannel? = null,
    @SerializedName("external_deflection_link") val externalDeflectionLinks: ExternalDeflectionLinks? = null,
    @Transient val enabledChannels: ArrayList<Channel> = ArrayList()): Serializable {

    /**
     * True when email, chat, video or voice is deflected for after hours; external links are not
     * checked.
     */
    fun hasDeflectedChannel(): Boolean {
        return listOfNotNull(emailChannel, chatChannel, videoCallChannel, voiceCallChannel)
                .any { it.isAfterHours }
    }

    fun computeEnabledChannels(company: Company?): ArrayList<Channel> {
        // A non-empty list counts as already computed, so later calls ignore a different company.
        // An empty result is recomputed on each call. Callers get the shared list itself.
        if (enabledChannels.isNotEmpty()) {
            return enabledChannels
        }
        enabledChannels.addIfTrue(emailChannel?.isEnabled, emailChannel)
        enabledChannels.addIfTrue(chatChannel?.isEnabled ?: false &&
                EntryPointFactory.hasChatEntryPoint(), chatChannel)
        // Without a call entry point, scheduled and PSTN entries are offered whatever their flags,
        // but instant and voicemail entries are not. For example, no entry point and a null
        // company gives a scheduled entry and a disabled PSTN entry.
        if (voiceCallChannel != null) {
            val hasCallEntryPoint = EntryPointFactory.hasCallEntryPoint()

            val scheduleCallChannel = ScheduledCallChannel(voiceCallChannel,
                    voiceCallChannel.deflectionType)
            enabledChannels.addIfTrue(voiceCallChannel.isScheduleEnabled ?: false ||
                    !hasCallEntryPoint, scheduleCallChannel)

            val instantCallChannel = InstantCallChannel(voiceCallChannel)
            enabledChannels.addIfTrue(voiceCallChannel.isInstantEnabled ?: false &&
                    hasCallEntryPoint, instantCallChannel)

            val pstnCallChannel = PstnCallChannel(voiceCallChannel)
            // The company's PSTN fallback replaces the number-based enabled state only when calls
            // have no entry point; a null company means disabled.
            if (!hasCallEntryPoint) {
                pstnCallChannel.setEnabled(company?.isPstnFallbackEnabled ?: false)
            }
            enabledChannels.addIfTrue(voiceCallChannel.hasPhoneNumber() || !hasCallEntryPoint, pstnCallChannel)

            val voiceMailChannel = VoicemailChannel(voiceCallChannel)
            enabledChannels.addIfTrue(voiceCallChannel.hasVoicemailReason() &&
                    hasCallEntryPoint, voiceMailChannel)
        }
        enabledChannels.addIfTrue(videoCallChannel?.isEnabled, videoCallChannel)
        // The container must be enabled and have at least one link whose enabled is true; a null
        // list counts as none.
        enabledChannels.addIfTrue(externalDeflectionLinks?.isEnabled ?: false && (externalDeflectionLinks?.linksList?.any {
            it.enabled == true
        } ?: false), externalDeflectionLinks)
        return enabledChannels
    }
}
