package co.lorbemex.android.commons.libs.graffiti.loader

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

import java.io.File
import java.io.IOException

/**
 * Loads an image from a Uri: a file Uri directly, any other (content, resource, http) through a
 * copy in the cache directory.
 */
internal class UriLoader(
    private val context: Context?,
    private val uri: Uri,
    cacheKey: String
) : StreamLoader(context, cacheKey) {

    override fun load(): File? {
        if (uri.scheme == ContentResolver.SCHEME_FILE || uri.scheme == null) {
            return uri.path?.let { File(it) }?.takeIf { it.isFile }
        }
        if (uri.scheme?.startsWith("http") == true) {
            return UrlLoader(context, uri.toString(), uri.toString().hashCode().toString()).load()
        }
        return try {
            context?.contentResolver?.openInputStream(uri)?.let { save(it) }
        } catch (e: IOException) {
            null
        } catch (e: SecurityException) {
            null
        }
    }
}
