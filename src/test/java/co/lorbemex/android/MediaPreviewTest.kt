/*
 * Opens the media preview activity with an intent extra whose key names the kind (photo, video or
 * audio) and whose value is a file path. Each test then checks which view shows the file. A photo
 * fills the ImageView and hides the player, while video and audio hide the image and show the
 * player.
 */
package co.lorbemex.android

import android.content.Intent
import android.view.View
import android.widget.ImageView
import co.lorbemex.android.activity.UjetMediaPreviewActivity
import co.lorbemex.android.libs.easyvideoplayer.EasyVideoPlayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The media preview shows a photo, or plays a video or audio file, named in its intent. */
@RunWith(RobolectricTestRunner::class)
class MediaPreviewTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(extra: String, path: String) = Robolectric.buildActivity(
        UjetMediaPreviewActivity::class.java, Intent(app, UjetMediaPreviewActivity::class.java).putExtra(extra, path)
    ).setup().get()

    @Test
    fun showsAPhoto() {
        val photo = File(app.cacheDir, "photo.png")
        // ImageIO writes a real 40 by 30 PNG, so the preview has a file it can decode.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo)
        val activity = open("photo", photo.absolutePath)
        val image = activity.findViewById<ImageView>(R.id.imageView)
        // The image can arrive after setup returns, so the test polls for it.
        StubServer.waitUntil("the photo") { image.drawable != null }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.playbackView).visibility)
    }

    @Test
    fun playsAVideoOrAnAudioFileInThePlayer() {
        for (kind in listOf("video", "audio")) {
            // Sixty-four zero bytes are enough, because only view visibility and the cancel button
            // are checked, not playback.
            val file = File(app.cacheDir, "media.$kind").apply { writeBytes(ByteArray(64)) }
            val activity = open(kind, file.absolutePath)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.imageView).visibility)
            assertEquals(View.VISIBLE, activity.findViewById<EasyVideoPlayer>(R.id.playbackView).visibility)
            activity.findViewById<View>(R.id.cancel_button).performClick()
            assertEquals(true, activity.isFinishing)
        }
    }
}
