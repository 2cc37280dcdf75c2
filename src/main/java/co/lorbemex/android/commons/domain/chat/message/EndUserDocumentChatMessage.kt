/*
 * Represents a document file sent by the end user, keeping its media in the MediaFile handed to
 * DocumentChatMessage. It overrides no JSON conversion, so payload building comes from
 * DocumentChatMessage. As with the other end-user messages, instances come only from createPending
 * (no server id yet) or createSent (server id and server timestamp).
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.MediaFile
import java.util.Date

internal class EndUserDocumentChatMessage : DocumentChatMessage {

    private constructor(
        localId: Int,
        status: Date,
        mediaFile: MediaFile
    ) : super(localId, status, mediaFile)

    private constructor(
        localId: Int,
        serverId: String,
        status: Date,
        mediaFile: MediaFile,
        timestamp: Long
    ) : super(localId, serverId, status, mediaFile, timestamp)

    override fun messageByEndUser(): Boolean {
        return true
    }

    companion object {
        fun createPending(
            localId: Int,
            timestamp: Date,
            mediaFile: MediaFile
        ): EndUserDocumentChatMessage {
            return EndUserDocumentChatMessage(localId, timestamp, mediaFile)
        }

        fun createSent(
            localId: Int,
            sid: String,
            timestamp: Date,
            mediaFile: MediaFile,
            serverTimeStamp: Long
        ): EndUserDocumentChatMessage {
            return EndUserDocumentChatMessage(
                localId,
                sid,
                timestamp,
                mediaFile,
                serverTimeStamp
            )
        }
    }
}
