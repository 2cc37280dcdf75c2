/*
 * Wraps a MediaPlayer in a view that draws onto a TextureView under a bottom control bar. Playback
 * is prepared only once both a source and a surface exist: whichever arrives last triggers
 * prepare(), and each prepare releases the previous player first. The prepared flag gates every
 * read of position or duration; onPrepared sets it and release clears it. While playing, a
 * main-thread runnable refreshes the seek bar and labels until pause, completion or release stops
 * it.
 */
package co.lorbemex.android.libs.easyvideoplayer

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Plays a video or audio file on a texture, with play/pause, a seek bar and the position and
 * duration, and optional retry and submit actions. Tapping the video shows or hides the controls.
 */
class EasyVideoPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), TextureView.SurfaceTextureListener,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private val textureView = TextureView(context)
    private val progressBar = ProgressBar(context)
    private val controlsFrame = LinearLayout(context)
    private val playPauseButton = ImageButton(context)
    private val positionLabel = TextView(context)
    private val seeker = SeekBar(context)
    private val durationLabel = TextView(context)
    private val retryButton = TextView(context)
    private val submitButton = TextView(context)

    /**
     * Null until prepare() builds one and again after release(); start, pause and the refresh loop
     * do nothing while it is null.
     */
    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    private var source: Uri? = null
    private var callback: EasyVideoCallback? = null
    /**
     * Values of 0 or below are ignored; onPrepared resets it to -1 after use, so a later prepare
     * starts from the beginning.
     */
    private var initialPosition = -1
    /**
     * Reads of position and duration are valid only after preparation, so this flag guards them.
     */
    private var prepared = false

    private val handler = Handler(Looper.getMainLooper())
    private val updateCounters = object : Runnable {
        override fun run() {
            // Returning without reposting ends the loop once the player has been released.
            val mediaPlayer = player ?: return
            if (prepared) {
                updateCounters(mediaPlayer.currentPosition, mediaPlayer.duration)
            }
            // Reposts itself every 100 ms, so the labels update about ten times a second while the
            // loop runs.
            handler.postDelayed(this, UPDATE_INTERVAL)
        }
    }

    /**
     * The playback position in milliseconds, 0 before the source is prepared.
     */
    val currentPosition: Int
        get() = if (prepared) player?.currentPosition ?: 0 else 0

    init {
        setBackgroundColor(0xFF000000.toInt())
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        textureView.surfaceTextureListener = this
        textureView.setOnClickListener { toggleControls() }

        progressBar.visibility = View.GONE
        addView(progressBar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        controlsFrame.orientation = LinearLayout.HORIZONTAL
        controlsFrame.gravity = Gravity.CENTER_VERTICAL
        controlsFrame.setBackgroundColor(0x88000000.toInt())
        playPauseButton.setImageResource(android.R.drawable.ic_media_play)
        playPauseButton.setBackgroundColor(0)
        playPauseButton.setOnClickListener { if (isPlaying()) pause() else start() }
        positionLabel.setTextColor(0xFFFFFFFF.toInt())
        durationLabel.setTextColor(0xFFFFFFFF.toInt())
        // Stays disabled until onPrepared, so the user cannot seek a player that is not ready.
        seeker.isEnabled = false
        seeker.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress set by updateCounters arrives with fromUser false, so only drags call
                // seekTo and the refresh loop never feeds back into it.
                if (fromUser) {
                    player?.seekTo(progress)
                    updateCounters(progress, player?.duration ?: 0)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        retryButton.setTextColor(0xFFFFFFFF.toInt())
        retryButton.visibility = View.GONE
        // Does nothing before a source is set; the callback receives the current source to retry
        // or submit.
        retryButton.setOnClickListener { source?.let { callback?.onRetry(this, it) } }
        submitButton.setTextColor(0xFFFFFFFF.toInt())
        submitButton.visibility = View.GONE
        submitButton.setOnClickListener { source?.let { callback?.onSubmit(this, it) } }

        controlsFrame.addView(retryButton)
        controlsFrame.addView(playPauseButton)
        controlsFrame.addView(positionLabel)
        controlsFrame.addView(seeker, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        controlsFrame.addView(durationLabel)
        controlsFrame.addView(submitButton)
        addView(controlsFrame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun setCallback(callback: EasyVideoCallback?) {
        this.callback = callback
    }

    /**
     * Shows the retry and submit actions with the given labels; a null label hides its action.
     */
    fun setActions(retryText: CharSequence?, submitText: CharSequence?) {
        retryButton.text = retryText
        retryButton.visibility = if (retryText == null) View.GONE else View.VISIBLE
        submitButton.text = submitText
        submitButton.visibility = if (submitText == null) View.GONE else View.VISIBLE
    }

    /**
     * The file to play. Playback is prepared as soon as the texture is available.
     */
    fun setSource(source: Uri) {
        this.source = source
        // Without a surface, preparation waits for onSurfaceTextureAvailable, so setSource may be
        // called before or after the texture is ready.
        if (surface != null) {
            prepare()
        }
    }

    /**
     * The position in milliseconds to start from, once the source is prepared.
     */
    fun setInitialPosition(position: Int) {
        // Must be called before preparation finishes; onPrepared reads it once.
        initialPosition = position
    }

    fun isPlaying(): Boolean = prepared && player?.isPlaying == true

    fun start() {
        val mediaPlayer = player ?: return
        if (!prepared) return
        mediaPlayer.start()
        playPauseButton.setImageResource(android.R.drawable.ic_media_pause)
        // Removing before posting keeps a single refresh loop when start is called twice.
        handler.removeCallbacks(updateCounters)
        handler.post(updateCounters)
        callback?.onStarted(this)
    }

    fun pause() {
        val mediaPlayer = player ?: return
        // Because of this guard, onPaused fires only when playback was actually running.
        if (!isPlaying()) return
        mediaPlayer.pause()
        playPauseButton.setImageResource(android.R.drawable.ic_media_play)
        handler.removeCallbacks(updateCounters)
        callback?.onPaused(this)
    }

    /**
     * Stops playback and frees the media player.
     */
    fun release() {
        handler.removeCallbacks(updateCounters)
        // Cleared first so isPlaying and currentPosition report idle as soon as the player goes.
        prepared = false
        seeker.isEnabled = false
        player?.release()
        player = null
    }

    private fun prepare() {
        val uri = source ?: return
        val outputSurface = surface ?: return
        // Drops any earlier player, so a new source or a new surface always gets a fresh one.
        release()
        callback?.onPreparing(this)
        progressBar.visibility = View.VISIBLE
        try {
            player = MediaPlayer().apply {
                setSurface(outputSurface)
                setAudioAttributes(
                    AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build()
                )
                setOnPreparedListener(this@EasyVideoPlayer)
                setOnCompletionListener(this@EasyVideoPlayer)
                setOnErrorListener(this@EasyVideoPlayer)
                setDataSource(context, uri)
                // Asynchronous: onPrepared or onError follows later, and until then prepared stays
                // false and the spinner shows.
                prepareAsync()
            }
        } catch (e: Exception) {
            // If setup throws, player is never assigned and stays null, so the controls do nothing
            // until prepare runs again.
            progressBar.visibility = View.GONE
            callback?.onError(this, e)
        }
    }

    private fun toggleControls() {
        controlsFrame.visibility = if (controlsFrame.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    private fun updateCounters(position: Int, duration: Int) {
        // Position and duration are both milliseconds, so the seek bar's progress passes straight
        // to seekTo.
        seeker.max = duration
        seeker.progress = position
        positionLabel.text = formatTime(position)
        durationLabel.text = formatTime(duration)
    }

    override fun onPrepared(mediaPlayer: MediaPlayer) {
        prepared = true
        progressBar.visibility = View.GONE
        seeker.isEnabled = true
        // Example: after setInitialPosition(5000), playback starts at 5 s here; a later prepare of
        // this view starts from 0.
        if (initialPosition > 0) {
            mediaPlayer.seekTo(initialPosition)
            initialPosition = -1
        }
        updateCounters(mediaPlayer.currentPosition, mediaPlayer.duration)
        callback?.onPrepared(this)
    }

    override fun onCompletion(mediaPlayer: MediaPlayer) {
        playPauseButton.setImageResource(android.R.drawable.ic_media_play)
        handler.removeCallbacks(updateCounters)
        if (prepared) {
            // Shows position equal to duration so the bar ends full; the player stays prepared, so
            // start() can play again.
            updateCounters(mediaPlayer.duration, mediaPlayer.duration)
        }
        callback?.onCompletion(this)
    }

    override fun onError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        // Freeing the player leaves start and pause as no-ops until a new source or surface
        // triggers prepare.
        release()
        playPauseButton.setImageResource(android.R.drawable.ic_media_play)
        progressBar.visibility = View.GONE
        callback?.onError(this, Exception("Media player error $what ($extra)"))
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // The surface is kept for later prepares until the texture is destroyed.
        surface = Surface(surfaceTexture)
        prepare()
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        release()
        surface?.release()
        surface = null
        // True tells TextureView to release the SurfaceTexture itself; the Surface wrapper is
        // released just above.
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}

    override fun onDetachedFromWindow() {
        // Only the player is freed here; the Surface lives until the texture is destroyed.
        release()
        super.onDetachedFromWindow()
    }

    private companion object {
        const val UPDATE_INTERVAL = 100L

        /**
         * Minutes are not wrapped into hours: 125000 ms gives 02:05 and 3725000 ms gives 62:05.
         */
        fun formatTime(millis: Int): String {
            val minutes = TimeUnit.MILLISECONDS.toMinutes(millis.toLong())
            val seconds = TimeUnit.MILLISECONDS.toSeconds(millis.toLong()) % 60
            return String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }
}
