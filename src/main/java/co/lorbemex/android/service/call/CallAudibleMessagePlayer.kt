package co.lorbemex.android.service.call

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.audiblemessage.usecase.GetAudibleMessages
import co.lorbemex.android.common.TaskCallback
import co.lorbemex.android.data.model.Call
import co.lorbemex.android.libs.logger.Logger

/**
 * Plays the audible messages of a call before it is connected: first the queue's connecting
 * message, then, when the call is recorded, the "this call is recorded" prompt. When both are
 * done, pendingCallback is called.
 */
internal class CallAudibleMessagePlayer(
    private val context: Context,
    private val useCaseHandler: UseCaseHandler,
    private val getAudibleMessages: GetAudibleMessages
) {

    enum class PlaybackState {
        Idle,
        PlayingMessage,
        PlayingRecording,
        PendingStopAfterRecording
    }

    var playbackState = PlaybackState.Idle

    /**
     * Called once the messages were played (or could not be played). Cleared when the playback is
     * stopped from outside.
     */
    var pendingCallback: (() -> Unit)? = null

    private var mediaPlayer: MediaPlayer? = null

    /**
     * Plays the message at audibleMessageUrl (none when null or empty) and then the recording
     * prompt, and calls onDone afterwards.
     */
    fun play(call: Call, audibleMessageUrl: String?, onDone: () -> Unit) {
        releasePlayer()
        pendingCallback = onDone

        if (audibleMessageUrl.isNullOrEmpty()) {
            playRecordingPrompt(call)
            return
        }

        playbackState = PlaybackState.PlayingMessage
        playUrl(audibleMessageUrl, object : TaskCallback<Void?> {
            override fun onTaskSuccess(ignore: Void?) {
                playRecordingPrompt(call)
            }

            override fun onTaskFailure() {
                playRecordingPrompt(call)
            }
        })
    }

    /**
     * The recording prompt is played only for calls that are recorded.
     */
    private fun playRecordingPrompt(call: Call) {
        if (!call.isRecordingPermitted) {
            stop()
            playbackState = PlaybackState.Idle
            return
        }

        playbackState = PlaybackState.PlayingRecording
        val callback = TryToPlayRecordingAudioFileCallback(this)
        useCaseHandler.execute(
            getAudibleMessages,
            GetAudibleMessages.RequestValues(false),
            object : UseCase.UseCaseCallback<GetAudibleMessages.ResponseValue> {
                override fun onSuccess(response: GetAudibleMessages.ResponseValue) {
                    val url = response.audibleMessages?.recording?.audioUrl
                    if (url.isNullOrEmpty()) {
                        callback.onTaskFailure()
                    } else {
                        playUrl(url, callback)
                    }
                }

                override fun onError() {
                    callback.onTaskFailure()
                }
            })
    }

    private fun playUrl(url: String, callback: TaskCallback<Void?>) {
        releasePlayer()
        try {
            MediaPlayer().also { mediaPlayer = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                setDataSource(context, android.net.Uri.parse(url))
                setOnPreparedListener { it.start() }
                setOnCompletionListener { callback.onTaskSuccess(null) }
                setOnErrorListener { _, what, extra ->
                    Logger.w("Failed to play audible message: %d, %d", what, extra)
                    callback.onTaskFailure()
                    true
                }
                prepareAsync()
            }
        } catch (e: Exception) {
            Logger.w("Failed to play audible message %s", url)
            releasePlayer()
            callback.onTaskFailure()
        }
    }

    /**
     * Ends the playback and reports it as done through pendingCallback.
     */
    fun stop() {
        releasePlayer()
        val callback = pendingCallback
        pendingCallback = null
        callback?.invoke()
    }

    /**
     * Stops the playback for good. A recording prompt that is playing is finished first, so the
     * user always hears that the call is recorded.
     */
    fun stopAfterRecordedAudioPrompt() {
        if (playbackState == PlaybackState.PlayingRecording) {
            playbackState = PlaybackState.PendingStopAfterRecording
            return
        }
        releasePlayer()
        pendingCallback = null
        playbackState = PlaybackState.Idle
    }

    private fun releasePlayer() {
        mediaPlayer?.run {
            setOnCompletionListener(null)
            setOnErrorListener(null)
            try {
                if (isPlaying) stop()
            } catch (ignore: IllegalStateException) {
                // Not prepared yet
            }
            release()
        }
        mediaPlayer = null
    }
}
