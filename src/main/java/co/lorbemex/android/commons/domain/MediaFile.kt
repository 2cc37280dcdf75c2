/*
 * Holds the metadata of one media attachment: its kind, upload status, local and remote locations,
 * server id and duration, with each field tagged by a SerializedName key. Instances start empty
 * and are filled either by create, for a locally picked file, or by createRemote, for a file known
 * by url. Only filename, mediaId and duration travel through a Parcel, so every other field is
 * null on the copy that comes back. getFile reads filename as a local path.
 */
package co.lorbemex.android.commons.domain

import android.os.Parcel
import android.os.Parcelable
import co.lorbemex.android.commons.libs.uson.SerializedName
import java.io.File

class MediaFile : Parcelable {
    enum class Type {
        Photo, Video, Screenshot, Audio, Doc, Excel, PDF, PPT, TXT, CSV, Generic
    }

    enum class Status {
        Selected, Pending, Uploading, Uploaded, Failed
    }

    @SerializedName("local_id")
    var localId: Int? = null
        private set

    @SerializedName("filename")
    var filename: String? = null
        private set

    @SerializedName("cache_file_path")
    var cacheFilePath: String? = null

    @SerializedName("url")
    var url: String? = null
        private set

    @SerializedName("thumbnail_url")
    var thumbnailUrl: String? = null
        private set

    @SerializedName("original_filename")
    var originalFilename: String? = null
        private set

    @SerializedName("thumbnail_filename")
    var thumbnailFilename: String? = null
        private set

    @SerializedName("type")
    var type: Type? = null
        private set

    @SerializedName("status")
    var status: Status? = null

    @SerializedName("media_id")
    var mediaId: Int? = null

    @SerializedName("duration")
    var duration: String? = null

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MediaFile> = object : Parcelable.Creator<MediaFile> {
            override fun createFromParcel(parcel: Parcel) = MediaFile(parcel)
            override fun newArray(size: Int) = arrayOfNulls<MediaFile>(size)
        }

        @JvmStatic
        fun create(
            localId: Int,
            type: Type,
            status: Status,
            filename: String,
            originalFilename: String?,
            thumbnailFilename: String?
        ): MediaFile {
            // apply runs inside the class, so it can set fields whose setters are private.
            return MediaFile().apply {
                this.localId = localId
                this.type = type
                this.status = status
                this.filename = filename
                this.originalFilename = originalFilename
                this.thumbnailFilename = thumbnailFilename
            }
        }

        /**
         * Unlike create, this leaves originalFilename and thumbnailFilename null, and url defaults
         * to null.
         */
        @JvmStatic
        fun createRemote(
            localId: Int,
            type: Type,
            status: Status,
            filename: String?,
            url: String? = null
        ): MediaFile {
            return MediaFile().apply {
                this.localId = localId
                this.type = type
                this.status = status
                this.filename = filename
                this.url = url
            }
        }
    }

    constructor()

    /**
     * Reads the values in the exact order writeToParcel writes them, so any change to one method
     * must be made in the other.
     */
    constructor(parcel: Parcel) : this() {
        filename = parcel.readString()
        // A null written by writeValue reads back as null, and the as? cast also gives null for
        // any non-Int value.
        mediaId = parcel.readValue(Int::class.java.classLoader) as? Int
        duration = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(filename)
        parcel.writeValue(mediaId)
        parcel.writeString(duration)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Returns null when filename is null, the path does not exist, or the path is a directory.
     */
    fun getFile(): File? {
        filename?.let {
            val file = File(it)
            return if (file.isFile) file else null
        } ?: return null
    }
}
