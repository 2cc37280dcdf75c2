/*
 * Builds the body of a media upload tied to a smart action. Photos are sent as a list of Data
 * items, each with an S3 path and a photo type, and a video as a single Data item. The fields are
 * private, so callers fill them through the companion helpers, which Java sees as static methods.
 * Any field that is never set stays null.
 */
package co.lorbemex.android.api.request

import co.lorbemex.android.commons.libs.uson.SerializedName

class PostUploadRequest {

    @SerializedName("smart_action_id")
    private var smartActionId: Int? = null

    @SerializedName("multiple")
    private var multiple: Boolean? = null

    @SerializedName("photo_type")
    private var photoType: String? = null

    @SerializedName("photo")
    private var photo: ArrayList<Data>? = null

    @SerializedName("video")
    private var video: Data? = null

    class Data {
        @SerializedName("s3_path")
        private var path: String? = null

        @SerializedName("photo_type")
        private var photoType: String? = null

        fun setPath(path: String?) {
            this.path = path
        }

        fun setPhotoType(photoType: String?) {
            this.photoType = photoType
        }
    }

    companion object {
        /**
         * Returns the request's own list, not a copy, so adding Data items to it changes the
         * request.
         */
        @JvmStatic
        fun getPhoto(request: PostUploadRequest): ArrayList<Data>? = request.photo

        @JvmStatic
        fun markMultiple(request: PostUploadRequest) {
            request.multiple = true
        }

        @JvmStatic
        fun setPhoto(request: PostUploadRequest, photo: ArrayList<Data>?) {
            request.photo = photo
        }

        @JvmStatic
        fun setPhotoType(request: PostUploadRequest, photoType: String?) {
            request.photoType = photoType
        }

        @JvmStatic
        fun setSmartActionId(request: PostUploadRequest, smartActionId: Int?) {
            request.smartActionId = smartActionId
        }

        @JvmStatic
        fun setVideo(request: PostUploadRequest, video: Data?) {
            request.video = video
        }
    }
}
