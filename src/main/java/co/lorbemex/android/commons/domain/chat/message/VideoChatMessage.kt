/*
 * Represents a video sent by the end user. It is built either as pending through createPending or
 * as sent, with sid and time, through createSent. toJson writes the type, local id and media id of
 * the single media file. The thumbnail name is read from that file on each access rather than
 * stored.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.MediaFile
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

class VideoChatMessage : MediaChatMessage {

    /**
     * Delegates to mediaFile on every read, so it always matches the current media file's value.
     */
    val thumbnailFilename: String?
        get() = mediaFile.thumbnailFilename

    private constructor(localId: Int,
                timestamp: Date,
                mediaFile: MediaFile) : super(localId, timestamp, mediaFile)

    private constructor(localId: Int,
                        sid: String,
                        timestamp: Date,
                        mediaFile: MediaFile,
                        time: Long) : super(localId, sid, timestamp, mediaFile, time)

    /**
     * Convert the Video message to a JSON representation
     *
     * @return The JSON representation of the message
     */
    override fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            json.put("type", "video")
            json.put("local_id", localId)
            json.put("media_id", mediaFile.mediaId)
        } catch (e: JSONException) {
            // Errors are logged and the partial object returned, so callers always get a
            // JSONObject back.
            logger.w(e, "failed to convert video message to json")
        }
        return json
    }

    /**
     * Returns true for every instance, pending or sent.
     */
    override fun messageByEndUser(): Boolean = true

    companion object {

        /**
         * Builds a message that has no sid or time yet.
         */
        fun createPending(localId: Int,
                                 timestamp: Date,
                                 mediaFile: MediaFile): VideoChatMessage {
            return VideoChatMessage(localId, timestamp, mediaFile)
        }

        /**
         * Builds a message that already has a sid and time.
         */
        fun createSent(localId: Int,
                       sid: String,
                       timestamp: Date,
                       mediaFile: MediaFile,
                       time: Long): VideoChatMessage {
            return VideoChatMessage(localId, sid, timestamp, mediaFile, time)
        }
    }

}
