package co.lorbemex.android.commons.libs.graffiti.decoder

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.media.ExifInterface

import java.io.File
import java.io.IOException

/**
 * Decodes image files into bitmaps: scaled down to fit the resize of [options] (if set) and turned
 * upright by the file's EXIF orientation.
 */
class BitmapDecoder(private val options: DecodeOptions) {

    fun decode(file: File): Bitmap? {
        val path = file.absolutePath
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null
        }

        val width = options.getResizeWidth()
        val height = options.getResizeHeight()
        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, width, height)
        }
        val bitmap = BitmapFactory.decodeFile(path, decodeOptions) ?: return null
        return fit(rotate(file, bitmap), width, height)
    }

    /**
     * Returns the bitmap turned as the file's EXIF orientation says, or the bitmap itself.
     */
    fun rotate(file: File, bitmap: Bitmap): Bitmap {
        val orientation = try {
            ExifInterface(file.absolutePath)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: IOException) {
            ExifInterface.ORIENTATION_NORMAL
        }
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            else -> return bitmap
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Returns the bitmap with its corners rounded by [radius] pixels, or the bitmap itself for a
     * radius of 0 or less.
     */
    fun getRoundedCornerBitmap(bitmap: Bitmap, radius: Int): Bitmap? {
        if (radius <= 0) {
            return bitmap
        }
        return roundCorners(bitmap, radius.toFloat())
    }

    /**
     * Like [getRoundedCornerBitmap], with the radius limited to half the shorter side.
     */
    fun getBitmapWithLimitedRoundedCorners(bitmap: Bitmap, radius: Float): Bitmap? {
        val limit = minOf(bitmap.width, bitmap.height) / 2f
        val cornerRadius = radius.coerceAtMost(limit)
        if (cornerRadius <= 0f) {
            return bitmap
        }
        return roundCorners(bitmap, cornerRadius)
    }

    private fun roundCorners(bitmap: Bitmap, radius: Float): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        val rect = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        Canvas(output).drawRoundRect(rect, radius, radius, paint)
        return output
    }

    /**
     * Largest power of two that keeps the decoded image at least as big as the requested size.
     */
    private fun sampleSize(imageWidth: Int, imageHeight: Int, width: Int, height: Int): Int {
        if (width <= 0 || height <= 0) {
            return 1
        }
        var sampleSize = 1
        while (imageWidth / (sampleSize * 2) >= width && imageHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2
        }
        return sampleSize
    }

    /**
     * Scales the bitmap down, keeping its proportions, so it fits within width x height.
     */
    private fun fit(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        if (width <= 0 || height <= 0 || (bitmap.width <= width && bitmap.height <= height)) {
            return bitmap
        }
        val scale = minOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        val scaledWidth = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val scaledHeight = (bitmap.height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
    }
}
