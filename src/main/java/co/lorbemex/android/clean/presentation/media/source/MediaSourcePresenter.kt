/*
 * Drives a media source chooser and adds picked media to an UploadRepository, dismissing the view
 * whenever the repository is null. registerResultsListener shows the sources and installs this
 * presenter as SmartActionManager's media results listener. uploadMedia then resolves each URI's
 * MIME type and sends images through a Graffiti load ending in AddPhotoCallback, or videos to
 * addVideo with an UploadCallback. pendingCount is shared state: uploadMedia raises it per image
 * and onMediaResultsReady lowers it, closing the view once it reaches zero or below. The size and
 * upload-from-path methods need a non-null repository and throw through !! otherwise.
 */
package co.lorbemex.android.clean.presentation.media.source

import android.content.ContentResolver
import android.net.Uri
import android.webkit.MimeTypeMap

import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.commons.libs.graffiti.Graffiti
import co.lorbemex.android.commons.util.FileUtil
import co.lorbemex.android.commons.util.Preconditions
import co.lorbemex.android.data.repository.AddPhotoCallback
import co.lorbemex.android.data.repository.UploadRepository
import co.lorbemex.android.smartaction.MediaResultsListener
import co.lorbemex.android.smartaction.manager.SmartActionManager

import java.util.Locale

/**
 * Presenter for displaying a photo or video selection source chooser and performing Add Media operations.
 *
 * Chosen photos and videos are added as attachments to the [UploadRepository]. When no
 * repository is available, the view is dismissed.
 */
class MediaSourcePresenter(uploadRepository: UploadRepository?,
                           view: MediaSourceContract.View,
                           val useCaseHandler: UseCaseHandler,
                           val chooseLanguage: ChooseLanguage,
                           var pendingCount: Int
) : MediaSourceContract.Presenter, MediaResultsListener {

    val view: MediaSourceContract.View = Preconditions.checkNotNull(view)
    val uploadRepository: UploadRepository? = uploadRepository

    override fun registerResultsListener() {
        if (uploadRepository == null) {
            dismissView()
            return
        }

        if (view.isActive) {
            view.showMediaSources()
        }

        // Registration happens only after the null check, so a presenter without a repository is
        // never installed as the listener.
        SmartActionManager.mediaResultsListener = this
    }

    override fun uploadMedia(uri: Uri, fileTag: String) {
        if (uploadRepository == null) {
            dismissView()
            return
        }

        // Content URIs are resolved by the content resolver, anything else by its file extension;
        // either can give no type, and then nothing is added.
        val mimeType: String?
        mimeType = if (uri.scheme != null && uri.scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            val cr: ContentResolver = uploadRepository.context.contentResolver
            cr.getType(uri)
        } else {
            val fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                fileExtension.lowercase(Locale.getDefault()))
        }

        // The name is looked up before the type check, so it is fetched even when nothing ends up
        // added.
        val fileName = uploadRepository.getFileName(uri)
        // Only types beginning with image or video are handled; anything else, such as text/plain,
        // falls through and adds nothing.
        if (mimeType == null) {
            return
        } else if (mimeType.startsWith("image")) {
            // pendingCount is raised only after the image load starts; onMediaResultsReady lowers
            // it again.
            val localPendingCount = pendingCount
            val fileId = uploadRepository.nextId()
            Graffiti.with(uploadRepository.context)
                    .from(fileTag)
                    .diskCache(false)
                    .resize(5 * 192, 5 * 192)
                    .get(AddPhotoCallback(uploadRepository, fileId, fileTag, fileName, 5))
            pendingCount = localPendingCount + 1
        } else if (mimeType.startsWith("video")) {
            uploadRepository.addVideo(fileTag, fileName, false,
                    UploadCallback(this))
        }
    }

    override fun uploadFromPath(path: String) {
        uploadRepository!!.addVideo(path, null, true, UploadCallback(this))
    }

    override fun getSelectedSizeInMB(): Double {
        return FileUtil.getFileSizeInMB(uploadRepository!!.getTotalSize(
                listOf(MediaFile.Status.Selected)))
    }

    override fun getPendingSizeInMB(): Double {
        return FileUtil.getFileSizeInMB(uploadRepository!!.getRemainingBytes(
                listOf(MediaFile.Status.Selected, MediaFile.Status.Pending)))
    }

    /**
     * True when the remaining Selected and Pending bytes minus adding stay above zero: 500
     * remaining and adding 200 gives 300, so true, while equal values give 0, so false. A null
     * repository dismisses the view and returns false.
     */
    override fun exceedsPendingSize(adding: Long): Boolean {
        return if (uploadRepository == null) {
            dismissView()
            false
        } else uploadRepository.getRemainingBytes(
                listOf(MediaFile.Status.Selected, MediaFile.Status.Pending)) - adding > 0
    }

    override fun completeSelection() {
        if (view.isActive) {
            // finishSelection runs before dismiss, and neither runs when the view is inactive.
            view.finishSelection()
            view.dismiss()
        }
    }

    override fun onMediaResultsReady() {
        // Starting from 1, one result drops the count to 0 and dismisses; a count already at 0
        // goes to -1 and also dismisses.
        pendingCount--
        if (pendingCount <= 0) {
            dismissView()
        }
    }

    fun dismissView() {
        if (view.isActive) {
            view.dismiss()
        }
    }
}
