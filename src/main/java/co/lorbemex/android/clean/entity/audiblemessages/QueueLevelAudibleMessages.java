package co.lorbemex.android.clean.entity.audiblemessages;

import co.lorbemex.android.commons.libs.uson.SerializedName;

/**
 * The audible messages a queue (menu) overrides.
 */
public class QueueLevelAudibleMessages {

    /**
     * The JSON key holds a dot, so it is named here rather than taken from the field's name.
     */
    @SerializedName("call.connecting")
    private AudibleMessages.AudibleMessage connectingMessage;

    public final AudibleMessages.AudibleMessage getConnectingMessage() {
        return this.connectingMessage;
    }
}
