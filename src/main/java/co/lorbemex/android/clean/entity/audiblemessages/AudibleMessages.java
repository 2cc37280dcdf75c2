/*
 * Holds the set of spoken prompts for calls, after-hours notices and pre-session smart actions.
 * Each prompt is bound through its SerializedName annotation to a dotted key such as call.waiting
 * and is read through a plain getter. Every prompt is an AudibleMessage that pairs an audio URL
 * with display text, so a caller can either play the recording or show the words.
 */
package co.lorbemex.android.clean.entity.audiblemessages;

import co.lorbemex.android.commons.libs.uson.SerializedName;

public class AudibleMessages {

    @SerializedName("after_hours.header")
    private AudibleMessage afterHoursHeader;

    @SerializedName("after_hours.message")
    private AudibleMessage afterHoursMessage;

    @SerializedName("call.connecting")
    private AudibleMessage connecting;

    @SerializedName("call.holding")
    private AudibleMessage holding;

    /**
     * The psa fields hold the description and title of the pre-session smart action header, as
     * their keys show.
     */
    @SerializedName("pre_session_smart_action.header.description")
    private AudibleMessage psaDescription;

    @SerializedName("pre_session_smart_action.header.title")
    private AudibleMessage psaTitle;

    @SerializedName("call.record_a_call")
    private AudibleMessage recording;

    @SerializedName("call.waiting")
    private AudibleMessage waiting;

    public final AudibleMessage getAfterHoursHeader() {
        return this.afterHoursHeader;
    }

    public final AudibleMessage getAfterHoursMessage() {
        return this.afterHoursMessage;
    }

    public final AudibleMessage getConnecting() {
        return this.connecting;
    }

    public final AudibleMessage getHolding() {
        return this.holding;
    }

    public final AudibleMessage getPsaDescription() {
        return this.psaDescription;
    }

    public final AudibleMessage getPsaTitle() {
        return this.psaTitle;
    }

    public final AudibleMessage getRecording() {
        return this.recording;
    }

    public final AudibleMessage getWaiting() {
        return this.waiting;
    }

    /**
     * One prompt entry, read from an object with audio_url, text and type keys. The getters return
     * the stored strings unchanged.
     */
    public static class AudibleMessage {
        @SerializedName("audio_url")
        private String audioUrl;

        @SerializedName("text")
        private String text;

        @SerializedName("type")
        private String type;

        public final String getAudioUrl() {
            return this.audioUrl;
        }

        public final String getText() {
            return this.text;
        }
    }
}
