/*
 * Holds helpers for the image cache. They choose JPEG or PNG from a path or Uri, turn a path
 * (optionally with a size) into a hex MD5 key, build a cache file name from that key, and write a
 * bitmap to a file. The format chosen also fixes the file extension in resolveFile.
 */
package co.lorbemex.android.commons.libs.graffiti

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.MimeTypeMap

import co.lorbemex.android.modulemanager.entrypoints.log.Logger

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object GraffitiUtil {

    fun getCompressFormat(path: String): Bitmap.CompressFormat {
        val extension = MimeTypeMap.getFileExtensionFromUrl(path)
        // Only an extension ending in "jpg" selects JPEG; an empty or any other extension gives
        // PNG.
        return if (extension.endsWith("jpg")) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
    }

    fun getCompressFormat(context: Context?, uri: Uri): Bitmap.CompressFormat {
        return when {
            // For content Uris the type comes from the ContentResolver's MIME type; a null context
            // or unknown type yields PNG.
            uri.scheme == "content" -> {
                val contentResolver = context?.contentResolver
                val contentType = contentResolver?.getType(uri)
                val type = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType)

                if (type != null && type.endsWith("jpg")) {
                    Bitmap.CompressFormat.JPEG
                } else {
                    Bitmap.CompressFormat.PNG
                }
            }
            // http, https and file Uris go through the path-based overload using the whole Uri
            // string.
            uri.scheme?.startsWith("http") == true || uri.scheme == "file" -> getCompressFormat(
                uri.toString()
            )
            else -> {
                // Fallback to lossless PNG on undefined scheme
                Bitmap.CompressFormat.PNG
            }
        }
    }

    @Suppress("ExplicitItLambdaParameter")
    fun getCacheKey(path: String): String {
        return try {
            // Each of the 16 digest bytes becomes two lowercase hex digits: byte 10 gives "0a" and
            // byte -1 gives "ff", so the key is 32 characters long.
            MessageDigest.getInstance("MD5")
                .also { it.update(path.toByteArray()) }.digest()
                .map { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }
                .reduce { acc, s -> acc + s }
        } catch (e: NoSuchAlgorithmException) {
            // Without MD5 the key is the decimal String.hashCode, which is shorter and may be
            // negative.
            path.hashCode().toString()
        }
    }

    fun getCacheKey(path: String, width: Int, height: Int): String {
        return getCacheKey("${path}_${width}x$height")
    }

    fun resolveFile(parent: File?, name: String?, compressFormat: Bitmap.CompressFormat): File {
        val fullName = if (compressFormat == Bitmap.CompressFormat.PNG) {
            "$name.png"
        } else {
            "$name.jpg"
        }

        return File(parent, fullName)
    }

    fun writeFile(
        bitmap: Bitmap,
        file: File,
        compressFormat: Bitmap.CompressFormat,
        quality: Int
    ): Boolean {

        // A failure to open the file returns false before compress is attempted.
        val fos: FileOutputStream = try {
            FileOutputStream(file)
        } catch (e: IOException) {
            Logger.w(e, "saveTempFile failed")
            return false
        }

        return try {
            // use closes the stream even when compress throws.
            fos.use { bitmap.compress(compressFormat, quality, it) }
            Logger.d("Succeed to write a bitmap to file: %s", file.absolutePath)
            true
        } catch (e: IOException) {
            Logger.w(e, "saveTempFile failed")
            false
        }
    }
}
