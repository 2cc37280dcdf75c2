package co.lorbemex.android.ui.domain

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * UI configuration for Chat Actions Menu.
 * Within the chat screen:
 *   - camera icon
 *   - co-browsing icon
 *   - photo library icon
 */
data class ChatActionsMenuStyle(
        @SerializedName("camera_icon")
        var cameraIcon: IconStyle? = null,
        @SerializedName("cobrowse_icon")
        var cobrowseIcon: IconStyle? = null,
        @SerializedName("photo_library_icon")
        var selectPhotoFromLibraryIcon: IconStyle? = null
)
