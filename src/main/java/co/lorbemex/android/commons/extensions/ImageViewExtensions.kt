package co.lorbemex.android.commons.extensions

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.Px
import androidx.annotation.RawRes
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView

import co.lorbemex.android.commons.libs.graffiti.BitmapListener
import co.lorbemex.android.commons.libs.graffiti.Graffiti

/**
 * The view is always made visible first, whether the placeholder or the remote image ends up
 * shown.
 */
fun ImageView.loadOrSetDefault(
    url: String?,
    @DrawableRes @RawRes placeholderRes: Int,
    @ColorInt tintColor: Int,
    @Px radius: Int = 0
) {
    visibility = View.VISIBLE
    // An empty url is treated like null here. loadOrSetVisibility only checks for null.
    if (url.isNullOrEmpty()) {
        setImageResource(placeholderRes)
        // The tint applies only to the placeholder path. The remote path clears the color filter.
        colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(tintColor, BlendModeCompat.SRC_IN)
        return
    }
    colorFilter = null
    Graffiti.with(context).from(url).radius(radius).into(this)
}

fun ImageView.loadOrSetInvisible(
    url: String?,
    @Px radius: Int = 0
) = loadOrSetVisibility(url, View.INVISIBLE, radius)

/**
 * The given visibility is applied only when url is null. An empty string still goes to Graffiti,
 * and a load makes the view visible again.
 */
fun ImageView.loadOrSetVisibility(
    url: String?,
    visibility: Int,
    @Px radius: Int = 0
) {
    if (url == null) {
        this.visibility = visibility
        return
    }
    this.visibility = View.VISIBLE
    Graffiti.with(context)
        .from(url)
        .radius(radius)
        .into(this)
}

/***
 * Lets [ImageView] to load image from remote [url].
 * @param radius Image will be set mask with given [radius], otherwise will be set appended as is.
 * @param onSuccess Listener called if loads successfully.
 * @param onError Listener called if loads failed.
 */
fun ImageView.loadRemoteImage(
    url: String?,
    radius: Float = 0f,
    onSuccess: (bitmap: Bitmap) -> Unit = {},
    onError: () -> Unit = {}
) {
    // A null url reports an error right away without creating a request.
    if (url == null) {
        onError()
        return
    }

    // Only the listener gets the result: into() would set the plain bitmap after it and drop the
    // rounded drawable.
    with(Graffiti.with(context).from(url)) {
        get(
            object : BitmapListener {
                // The drawable is set before onSuccess, so the callback sees the image already in
                // the view.
                override fun onReady(bitmap: Bitmap) {
                    val drawable = RoundedBitmapDrawableFactory.create(context.resources, bitmap)
                    drawable.cornerRadius = radius
                    drawable.isCircular = false
                    drawable.setFilterBitmap(true)

                    setImageDrawable(drawable)
                    onSuccess(bitmap)
                }

                override fun onFailed() {
                    onError()
                }
            }
        )
    }
}
