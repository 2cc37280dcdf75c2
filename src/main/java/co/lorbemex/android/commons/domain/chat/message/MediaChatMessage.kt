/*
 * Abstract base for sendable messages that carry one media file. Its three constructors mirror
 * three forms of SendableChatMessage: local id and timestamp only, then with sid and time, then
 * with a sequence added. Each constructor passes the media file through Preconditions.checkNotNull
 * before storing it.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.commons.domain.chat.message.base.SendableChatMessage
import co.lorbemex.android.commons.util.Preconditions
import java.util.Date

abstract class MediaChatMessage : SendableChatMessage {

    val mediaFile: MediaFile

    /**
     * Form without sid or time, which VideoChatMessage.createPending uses for a message not yet
     * sent.
     */
    constructor(localId: Int,
                timestamp: Date,
                mediaFile: MediaFile
    ) : super(localId, timestamp) {
        this.mediaFile = Preconditions.checkNotNull(mediaFile)
    }

    constructor(localId: Int,
                sid: String,
                timestamp: Date,
                mediaFile: MediaFile,
                time: Long
    ) : super(localId, sid, timestamp, time) {
        this.mediaFile = Preconditions.checkNotNull(mediaFile)
    }

    constructor(
        localId: Int, sid: String, timestamp: Date, mediaFile: MediaFile, time: Long, sequence: Int?
    ) : super(localId, sid, timestamp, time, sequence) {
        this.mediaFile = Preconditions.checkNotNull(mediaFile)
    }
}
