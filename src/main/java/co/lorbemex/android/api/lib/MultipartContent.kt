/*
 * Describes one part of a multipart request, which is either a media file or a plain field with a
 * title and description. The public constructor works out the file name, MIME type and field name
 * from a MediaFile and passes them to the private one.
 */
package co.lorbemex.android.api.lib

import co.lorbemex.android.commons.domain.MediaFile
import java.io.File
import java.util.Locale

/**
 * MultipartContent includes every information included in multipart request.
 */
class MultipartContent private constructor(
    val file: File?,
    val fileName: String?,
    val mimeType: String?,
    val fieldName: String?,
    val title: String?,
    val description: String?
) {

    /**
     * This is set once at construction. It is false whenever no MediaFile was given.
     */
    val hasFile: Boolean = file != null

    constructor(
        file: MediaFile? = null,
        fieldName: String? = null,
        title: String? = null,
        description: String? = null
    ) : this(
            file?.getFile(),
            when {
                // The Video check comes first and is null-safe. For example, a video with localId
                // 7 is named "videos_7.mp4", and any other non-null media with localId 7 becomes
                // "photos_7.jpg".
                MediaFile.Type.Video == file?.type -> String.format(Locale.US, "videos_%d.mp4", file.localId)
                file == null -> null
                else -> String.format(Locale.US, "photos_%d.jpg", file.localId)
            },
            when {
                MediaFile.Type.Video == file?.type -> "video/mp4"
                file == null -> null
                else -> "image/jpeg"
            },
            // Without a media file the field name is kept as given
            if (file == null) fieldName else fieldName ?: "file",
            title,
            description
    )
}
