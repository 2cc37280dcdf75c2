package co.lorbemex.android.app.chat.viewholders

/**
 * Told which item of a media grid was tapped.
 */
interface MediaClickedCallback {
    fun onMediaClicked(position: Int)
}
