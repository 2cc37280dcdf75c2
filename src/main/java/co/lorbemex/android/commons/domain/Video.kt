package co.lorbemex.android.commons.domain

import android.webkit.URLUtil
import co.lorbemex.android.commons.libs.uson.SerializedName

data class Video(
        @SerializedName("text")
        val text: String?,
        @SerializedName("file_name")
        private val fileName: String?,
        @SerializedName("url")
        val url: String) {
    /**
     * url is non-null, so the no-argument form fills it with an empty string rather than null.
     */
    constructor() : this(null, null, "")

    // Falls back to a name guessed from the URL when none was given
    fun getFileName(): String = fileName ?: URLUtil.guessFileName(url, null, null)
}
