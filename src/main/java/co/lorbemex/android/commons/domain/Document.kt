package co.lorbemex.android.commons.domain

import android.webkit.URLUtil
import co.lorbemex.android.commons.libs.uson.SerializedName

data class Document(
        @SerializedName("text")
        val text: String?,
        @SerializedName("file_name")
        private val fileName: String?,
        @SerializedName("file_type")
        val fileType: MediaFile.Type?,
        @SerializedName("url")
        val url: String) {

    constructor() : this(null, null, null, "")

    // Falls back to a name guessed from the URL when none was given
    fun getFileName(): String = fileName ?: URLUtil.guessFileName(url, null, null)
}
