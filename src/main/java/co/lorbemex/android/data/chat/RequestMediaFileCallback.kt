/*
 * Completes one media fetch started by ChatMessageParser.requestMediaFile. Every outcome first
 * advances the parser's failed counter for a photo or video, which lets allMediaRequestsDone treat
 * the request as finished. The callback then hands the downloaded file and its name to onSuccess,
 * or calls onFailure.
 */
package co.lorbemex.android.data.chat

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.data.model.MediaContentResponse
import java.io.File

internal class RequestMediaFileCallback(
    private val parser: ChatMessageParser, private val mediaType: String,
    private val onFailure: () -> Unit,
    private val onSuccess: (File, String) -> Unit
) : ApiCallback<MediaContentResponse> {
    override fun onFailure(httpRequest: HttpRequest, throwable: Throwable) {
        when (mediaType) {
            "photo" -> parser.failedPhotoCount++
            "video" -> parser.failedVideoCount++
            else -> {
            }
        }
        onFailure.invoke()
    }

    override fun onResponse(httpRequest: HttpRequest, response: ApiResponse<MediaContentResponse>) {
        when (mediaType) {
            "photo" -> parser.failedPhotoCount++
            "video" -> parser.failedVideoCount++
            else -> {
            }
        }

        val mediaContent = response.body
        if (mediaContent != null) {
            // A body without a fileName returns without calling either callback. A missing body,
            // or a body with no file, leads to onFailure.
            val fileName = mediaContent.fileName ?: return
            val file = response.body?.file
            if (file != null) {
                onSuccess.invoke(file, fileName)
                return
            }
        }
        onFailure.invoke()
    }
}
