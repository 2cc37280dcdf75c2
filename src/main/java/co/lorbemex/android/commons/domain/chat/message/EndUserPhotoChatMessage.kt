/*
 * Models a photo sent by the end user, pending or sent, with the image described by the MediaFile
 * passed to MediaChatMessage. Its outgoing payload names the photo by media id rather than by file
 * content. The thumbnail name is read through from that same MediaFile. Instances come only from
 * the companion factories.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.MediaFile
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

internal class EndUserPhotoChatMessage : MediaChatMessage {

    /**
     * A computed getter, so no separate thumbnail value is stored in this object.
     */
    val thumbnailFilename
        get() = mediaFile.thumbnailFilename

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

    /**
     * Same shape as the text payload, with media_id where content would be; a JSONException is
     * logged and the partial object returned.
     */
    override fun toJson(): JSONObject {
        val result = JSONObject()
        try {
            result.put("type", "photo")
            result.put("local_id", localId)
            result.put("media_id", mediaFile.mediaId)
        } catch (e: JSONException) {
            logger.w(e, "failed convert photo message to json")
        }

        return result
    }

    override fun messageByEndUser(): Boolean {
        return true
    }

    companion object {
        @JvmStatic
        fun createPending(
            localId: Int,
            timestamp: Date,
            mediaFile: MediaFile
        ): EndUserPhotoChatMessage {
            return EndUserPhotoChatMessage(localId, timestamp, mediaFile)
        }

        fun createSent(
            localId: Int,
            sid: String,
            timestamp: Date,
            mediaFile: MediaFile,
            serverTimeStamp: Long
        ): EndUserPhotoChatMessage {
            return EndUserPhotoChatMessage(localId, sid, timestamp, mediaFile, serverTimeStamp)
        }
    }
}
