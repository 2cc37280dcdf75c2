package co.lorbemex.android.data.repository

import android.graphics.Bitmap
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.commons.libs.graffiti.BitmapListener
import co.lorbemex.android.commons.util.FileUtil
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.smartaction.manager.SmartActionManager
import java.io.IOException

/**
 * Stores a photo picked as a media source: the loaded bitmap is saved to the cache directory
 * under the id handed out for it, then goes through the repository's thumbnail stage. Every
 * failure still notifies the media results listener.
 */
internal class AddPhotoCallback(
    private val uploadRepository: UploadRepository,
    private val fileId: Int,
    private val fileTag: String,
    private val fileName: String?,
    private val maxAllowed: Int
) : BitmapListener {

    override fun onReady(bitmap: Bitmap) {
        val filename = try {
            FileUtil.saveTempImage(
                uploadRepository.context.cacheDir,
                UploadRepository.getPhotoFilenamePrefix(fileId),
                bitmap
            )
        } catch (e: IOException) {
            Logger.w(e, "Failed to save the photo %s", fileTag)
            null
        }
        if (filename == null) {
            SmartActionManager.notifyMediaResultsListener()
            return
        }
        uploadRepository.generateThumbnail(filename, fileName, fileId, MediaFile.Type.Photo, maxAllowed, false)
    }

    override fun onFailed() {
        Logger.w("Failed to load the photo %s", fileTag)
        SmartActionManager.notifyMediaResultsListener()
    }
}
