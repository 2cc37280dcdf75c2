package co.lorbemex.android.libs.easyvideoplayer

import android.net.Uri

/**
 * Playback events of an [EasyVideoPlayer]. [onRetry] and [onSubmit] come from its retry and submit
 * actions, when shown.
 */
interface EasyVideoCallback {
    fun onStarted(player: EasyVideoPlayer)

    fun onPaused(player: EasyVideoPlayer)

    fun onPreparing(player: EasyVideoPlayer)

    fun onPrepared(player: EasyVideoPlayer)

    fun onError(player: EasyVideoPlayer, e: Exception)

    fun onCompletion(player: EasyVideoPlayer)

    fun onRetry(player: EasyVideoPlayer, source: Uri)

    fun onSubmit(player: EasyVideoPlayer, source: Uri)
}
