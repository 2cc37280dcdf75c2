package co.lorbemex.android.api

import co.lorbemex.android.api.lib.HttpCallback
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.api.lib.HttpResponse
import co.lorbemex.android.api.response.PresignedPost
import co.lorbemex.android.common.TaskCallback
import co.lorbemex.android.commons.util.MainLooper
import co.lorbemex.android.libs.logger.Logger
import java.io.IOException

/**
 * Result of an upload to a presigned URL, reported on the main thread: any 2xx status hands the
 * presigned post back to [callback]; other statuses and IO failures fail the task.
 */
internal class UploadCallback(
    private val callback: TaskCallback<PresignedPost>,
    private val post: PresignedPost
) : HttpCallback {

    override fun onFailure(request: HttpRequest, e: IOException) {
        Logger.w(e, "Upload to %s failed", request.url)
        MainLooper.post { callback.onTaskFailure() }
    }

    override fun onResponse(request: HttpRequest, response: HttpResponse) {
        val statusCode = response.statusCode
        if (statusCode in 200..299) {
            MainLooper.post { callback.onTaskSuccess(post) }
        } else {
            Logger.w("Upload to %s failed with status %d", request.url, statusCode)
            MainLooper.post { callback.onTaskFailure() }
        }
    }
}
