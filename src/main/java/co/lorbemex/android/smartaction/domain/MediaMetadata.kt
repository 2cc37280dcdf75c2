package co.lorbemex.android.smartaction.domain

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * A media file recorded for a pre-session smart action, kept in the action's cache file.
 */
class MediaMetadata {
    @SerializedName("selected")
    var selected: Boolean? = null

    @SerializedName("file_path")
    var filePath: String? = null

    @SerializedName("thumbnail_path")
    var thumbnailPath: String? = null
}
