/*
 * Requests and abandons transient audio focus for voice communication, through an
 * AudioFocusRequest from Android O and the stream-based calls before it. enable tells the listener
 * right away when focus is granted, and later changes arrive through one change listener shared by
 * both paths. disable must pass the same request or listener to release the focus.
 */
package co.lorbemex.android.common.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

/**
 * Holds the audio focus for a call and reports when it is gained and when it changes.
 */
internal class CallAudioFocusManager(context: Context, private val listener: Listener) {

    interface Listener {
        fun onAudioFocusGained()

        fun onAudioFocusChanged()
    }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    /**
     * AUDIOFOCUS_GAIN calls onAudioFocusGained and then onAudioFocusChanged, while every other
     * code calls only onAudioFocusChanged.
     */
    private val focusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            listener.onAudioFocusGained()
        }
        listener.onAudioFocusChanged()
    }

    /**
     * Built once and reused by disable, since abandoning the focus needs the same request object
     * that asked for it.
     */
    private val focusRequest: AudioFocusRequest? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build()
        } else {
            null
        }

    fun enable() {
        val audioManager = audioManager ?: return
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
            audioManager.requestAudioFocus(focusRequest)
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(
                focusChangeListener,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            )
        }
        // A result other than granted reports nothing here.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            listener.onAudioFocusGained()
        }
    }

    fun disable() {
        val audioManager = audioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest)
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(focusChangeListener)
        }
    }
}
