/*
 * Shows a full-screen preview of one photo, video or audio file named by intent extras. A photo is
 * loaded into the image view with Graffiti and the player is hidden. A video or audio file is
 * handed to the EasyVideoPlayer as a file Uri and the image is hidden. The activity is its own
 * player callback, but only onError acts: it shows a toast and finishes the task. The playback
 * position is saved across recreation and restored slightly ahead.
 */
package co.lorbemex.android.activity

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDelegate

import co.lorbemex.android.R
import co.lorbemex.android.app.ActivityHelper
import co.lorbemex.android.clean.presentation.UjetBaseActivity
import co.lorbemex.android.common.util.WebViewUtil
import co.lorbemex.android.commons.libs.graffiti.Graffiti
import co.lorbemex.android.commons.util.ResizeTextAccessibilityUtil
import co.lorbemex.android.libs.easyvideoplayer.EasyVideoCallback
import co.lorbemex.android.libs.easyvideoplayer.EasyVideoPlayer
import co.lorbemex.android.libs.logger.Logger

import java.io.File

internal class UjetMediaPreviewActivity : UjetBaseActivity(), EasyVideoCallback {

  /**
   * Both views are nullable because they are assigned in onCreate and cleared in onDestroy.
   */
  private var imageView: ImageView? = null
  private var videoPlayer: EasyVideoPlayer? = null

  private fun onCancelClicked(v: View) {
    ActivityHelper.finishTask(this)
  }

  override fun setUpLayout() {
    if (WebViewUtil.isWebViewDisabled(applicationContext)) {
      Logger.w("Web view is disabled")
      WebViewUtil.handleWebViewDisabled(applicationContext)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Called before super.onCreate and setContentView, so vector drawables in the layout resolve
    // through AppCompat.
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    super.onCreate(savedInstanceState)

    setContentView(R.layout.ujet_activity_media_preview)

    imageView = findViewById(R.id.imageView)
    videoPlayer = findViewById(R.id.playbackView)
    videoPlayer?.setCallback(this)
    val cancelButton: ImageButton? = findViewById(R.id.cancel_button)
    if (cancelButton != null) {
      cancelButton.contentDescription = getString(R.string.ujet_chat_form_close)

      // Drop the top margin when large text accessibility is enabled
      val context = cancelButton.context
      if (ResizeTextAccessibilityUtil.isLargeTextAccessibilityEnabled(context)) {
        // The cast assumes the button's parent uses margin layout params; reassigning the params
        // applies the change.
        val layoutParams = cancelButton.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin = 0
        cancelButton.layoutParams = layoutParams
      }

      cancelButton.setOnClickListener { onCancelClicked(it) }
    }

    // Get the arguments
    val intent = intent
    if (intent != null) {
      val photo = intent.getStringExtra("photo")
      val video = intent.getStringExtra("video")
      val audio = intent.getStringExtra("audio")

      // Only one extra is shown, tried as photo, then video, then audio, and an empty value counts
      // as missing. Example: an empty photo with a video set shows the video and hides the image.
      if (photo != null && photo.isNotEmpty()) {
        val img = imageView
        if (img != null) {
          Graffiti.with(this)
            .from(photo)
            .into(img)
        }

        val player: EasyVideoPlayer? = videoPlayer
        if (player != null) {
          player.visibility = View.GONE
        }
      } else if (video != null && video.isNotEmpty()) {
        imageView?.visibility = View.GONE

        val player = videoPlayer
        if (player != null) {
          // The extras hold local file paths, which are turned into file Uris for the player.
          val videoUri = Uri.fromFile(File(video))
          player.setSource(videoUri)
        }
      } else if (audio != null && audio.isNotEmpty()) {
        imageView?.visibility = View.GONE

        val player = videoPlayer
        if (player != null) {
          val audioUri = Uri.fromFile(File(audio))
          player.setSource(audioUri)
        }
      }
    }
  }

  /**
   * Views are released after the base teardown so the destroyed activity keeps no references to
   * them.
   */
  override fun onDestroy() {
    super.onDestroy()
    videoPlayer = null
    imageView = null
  }

  override fun onRestoreInstanceState(savedInstanceState: Bundle) {
    super.onRestoreInstanceState(savedInstanceState)

    val position = savedInstanceState.getInt(PLAYBACK_POSITION, 0)
    val player = videoPlayer
    // Example: a saved position of 10000 restarts playback at 13000. Restore runs after onCreate,
    // so the player has already been found.
    player?.setInitialPosition(position + 3000) // add additional 3 sec
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)

    // Saves 0 when there is no player.
    outState.putInt(PLAYBACK_POSITION, videoPlayer?.currentPosition ?: 0)
  }

  /**
   * These empty callbacks are required by EasyVideoCallback and do nothing here.
   */
  override fun onStarted(player: EasyVideoPlayer) { }

  override fun onPaused(player: EasyVideoPlayer) { }

  override fun onPreparing(player: EasyVideoPlayer) { }

  override fun onPrepared(player: EasyVideoPlayer) { }

  /**
   * Any playback error shows a toast and ends the task, just like the close button.
   */
  override fun onError(player: EasyVideoPlayer, e: Exception) {
    Toast.makeText(this@UjetMediaPreviewActivity, R.string.ujet_common_error, Toast.LENGTH_LONG).show()
    ActivityHelper.finishTask(this@UjetMediaPreviewActivity)
  }

  override fun onCompletion(player: EasyVideoPlayer) { }

  override fun onRetry(
    player: EasyVideoPlayer,
    source: Uri
  ) { }

  override fun onSubmit(
    player: EasyVideoPlayer,
    source: Uri
  ) { }

  companion object {

    /**
     * Bundle key shared by onSaveInstanceState and onRestoreInstanceState.
     */
    private const val PLAYBACK_POSITION: String = "position"
  }
}
