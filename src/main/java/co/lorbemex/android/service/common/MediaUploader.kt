/*
 * uploadMedia takes the Selected files of one type from the upload repository, marks them
 * Uploading and announces them. uploadNext then sends them in order, starting each request from
 * the previous request's callback, so one chain has at most one upload in flight. Results collect
 * in two lists passed along the chain. After the last file the repository is persisted and the
 * listener gets both lists. A failed file is marked through the repository and the chain goes on.
 */
package co.lorbemex.android.service.common

import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.api.constant.HttpMethod
import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.api.lib.MultipartContent
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.data.model.Communication
import co.lorbemex.android.data.repository.UploadRepository
import co.lorbemex.android.libs.logger.Logger

/**
 * Uploads the photos or videos the end user picked for a smart action to the running
 * communication (POST {commType}/{commId}/media), one file after the other.
 */
internal class MediaUploader(
    private val apiManager: ApiManager,
    private val uploadRepository: UploadRepository
) {

    interface MediaUploadListener {
        fun onUploadStart(mediaFiles: Array<out MediaFile>)

        fun onUploadComplete(successMediaFiles: Array<out MediaFile>, failedMediaFiles: Array<out MediaFile>)
    }

    /**
     * Optional: when null, uploads still run and statuses still change, but no one is told.
     */
    var mediaUploadListener: MediaUploadListener? = null

    /**
     * Uploads every selected file of [type]; [smartActionId] (when above 0) ties them to the smart
     * action that asked for them.
     */
    fun uploadMedia(communication: Communication, type: MediaFile.Type, smartActionId: Int) {
        val files = uploadRepository.filterByStatusAndType(MediaFile.Status.Selected, type)
        // When no file is selected, nothing is announced and onUploadComplete is never called.
        if (files.isEmpty()) {
            Logger.w("No %s selected to upload", type)
            return
        }
        // All files are marked Uploading before the first request is sent, not one at a time.
        files.forEach { it.status = MediaFile.Status.Uploading }
        mediaUploadListener?.onUploadStart(files.toTypedArray())
        uploadNext(communication, smartActionId, files, 0, ArrayList(), ArrayList())
    }

    /**
     * index is the next file to send, and the chain ends when it reaches files.size, so three
     * files finish on the call with index 3.
     */
    private fun uploadNext(
        communication: Communication,
        smartActionId: Int,
        files: List<MediaFile>,
        index: Int,
        uploaded: ArrayList<MediaFile>,
        failed: ArrayList<MediaFile>
    ) {
        if (index >= files.size) {
            uploadRepository.persist()
            mediaUploadListener?.onUploadComplete(uploaded.toTypedArray(), failed.toTypedArray())
            return
        }
        val file = files[index]
        val builder = HttpRequest.Builder(apiManager.domain, "{commType}/{commId}/media", HttpMethod.Post)
            .addPathParam("commType", communication.collectionName)
            .addPathParam("commId", communication.id)
            .addMultipartContents(MultipartContent(file = file, fieldName = "media"))
        // A smart action id of 0 or below sends no smart_action_id part.
        if (smartActionId > 0) {
            builder.addMultipartContents(MultipartContent(title = "smart_action_id", description = smartActionId.toString()))
        }
        apiManager.runner.enqueue(builder.build(), MediaFile::class.java, object : ApiCallback<MediaFile> {
            override fun onResponse(request: HttpRequest, response: ApiResponse<MediaFile>) {
                if (response.statusCode < 400) {
                    file.status = MediaFile.Status.Uploaded
                    // Keeps the old media id when the answer has no body or no id.
                    file.mediaId = response.body?.mediaId ?: file.mediaId
                    uploaded.add(file)
                } else {
                    Logger.w("Failed to upload %s (%d)", file.filename, response.statusCode)
                    uploadRepository.markFailed(file)
                    failed.add(file)
                }
                // Every outcome moves on to index + 1, so one failed file never stops the rest.
                uploadNext(communication, smartActionId, files, index + 1, uploaded, failed)
            }

            override fun onFailure(request: HttpRequest, throwable: Throwable) {
                Logger.w(throwable, "Failed to upload %s", file.filename)
                uploadRepository.markFailed(file)
                failed.add(file)
                uploadNext(communication, smartActionId, files, index + 1, uploaded, failed)
            }
        })
    }
}
