/*
 * Base for media messages whose file is a document. It adds an icon chosen from the file type and
 * a JSON form of the message. Its three constructors mirror the base media constructors and differ
 * in whether sid, local id and media id are supplied.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.R
import co.lorbemex.android.commons.domain.MediaFile
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

abstract class DocumentChatMessage : MediaChatMessage {
    constructor(
        id: Int,
        timestamp: Date,
        uploadMedia: MediaFile
    ) : super(id, timestamp, uploadMedia)

    constructor(
        id: Int,
        sid: String,
        timestamp: Date,
        uploadMedia: MediaFile,
        localId: Long
    ) : super(id, sid, timestamp, uploadMedia, localId)

    constructor(
        id: Int,
        sid: String,
        timestamp: Date,
        uploadMedia: MediaFile,
        localId: Long,
        mediaId: Int?
    ) : super(id, sid, timestamp, uploadMedia, localId, mediaId)

    /**
     * Maps the file type to a drawable resource. TXT and CSV share one icon, and any type not
     * listed falls back to the generic file icon.
     */
    val thumbnail: Int
        get() = when (mediaFile.type) {
            MediaFile.Type.PPT -> R.drawable.ujet_file_ppt
            MediaFile.Type.PDF -> R.drawable.ujet_file_pdf
            MediaFile.Type.Excel -> R.drawable.ujet_file_excel
            MediaFile.Type.Doc -> R.drawable.ujet_file_doc
            MediaFile.Type.TXT, MediaFile.Type.CSV -> R.drawable.ujet_file_txt
            MediaFile.Type.Video -> R.drawable.ujet_file_video
            MediaFile.Type.Audio -> R.drawable.ujet_file_audio
            else -> R.drawable.ujet_file_generic
        }

    /**
     * Writes type "document" plus localId and the media file's mediaId. If a put throws, the
     * warning is logged and the partly filled object is still returned.
     */
    override fun toJson(): JSONObject? {
        val json = JSONObject()
        try {
            json.put("type", "document")
            json.put("local_id", localId)
            json.put("media_id", mediaFile.mediaId)
        } catch (e: JSONException) {
            logger.w(e, "failed convert document message to json")
        }
        return json
    }
}
