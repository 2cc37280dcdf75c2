package co.lorbemex.android.data.model

import java.io.File

/**
 * A downloaded media file, saved under the name the server gave in X-File-Name.
 */
class MediaContentResponse(val fileName: String, val file: File)
