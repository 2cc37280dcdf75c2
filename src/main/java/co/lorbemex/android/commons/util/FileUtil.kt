/*
 * Handles file-system chores: copying a stream to a file, existence and size checks, a containment
 * check against a directory, deletion, JPEG temp files and readable size strings. Each function
 * stands alone. The functions that take a nullable path return false or -1 for null instead of
 * throwing.
 */
package co.lorbemex.android.commons.util

import android.graphics.Bitmap

import co.lorbemex.android.modulemanager.entrypoints.log.Logger

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.DecimalFormat

object FileUtil {
    private const val BYTES_FILE_SIZE = 1024

    @JvmStatic
    @Throws(IOException::class)
    fun copyInputStreamToFile(inputStream: InputStream, destFile: File) {
        // Copies in 1024-byte chunks until read returns -1 or 0. On IOException the output is
        // closed, the partial file is deleted and the exception is rethrown.
        val out = FileOutputStream(destFile)
        try {
            val buf = ByteArray(BYTES_FILE_SIZE)
            var len: Int
            while (inputStream.read(buf).also { len = it } > 0) {
                out.write(buf, 0, len)
            }
            out.close()
        } catch (e: IOException) {
            IOUtil.closeQuietly(out)
            if (!destFile.delete()) {
                Logger.d("Failed to delete %s", destFile.absolutePath)
            }
            throw e
        }
        inputStream.close()
    }

    @JvmStatic
    fun exists(filepath: String?): Boolean {
        filepath ?: return false
        // True only for an existing regular file; directories and missing paths give false.
        return File(filepath).isFile
    }

    @JvmStatic
    fun getFileSize(filepath: String?): Long {
        filepath ?: return -1
        val file = File(filepath)
        if (file.isFile) {
            Logger.d("delete [%s]", file.absolutePath)
            return file.length()
        }
        return -1
    }


    @JvmStatic
    fun getFileSizeInMB(fileSizeInBytes: Long): Double {
        // Uses decimal megabytes rounded to one place: 2,345,678 bytes becomes 23.45678 after
        // multiplying by 10, which rounds to 23, giving 2.3.
        return Math.round(fileSizeInBytes.toDouble() / 1000000 * 10.0) / 10.0
    }

    /**
     * Check filePath is in the target dir
     *
     * @param filePath The file path which is required to confirm if it exists in target directory
     * @param targetDir The target directory in which the required file path is expected to be
     * @return Boolean value representing whether the required file path exists in target directory
     */
    @JvmStatic
    fun isFileInDir(filePath: String?, targetDir: File?): Boolean {
        filePath ?: return false
        targetDir ?: return false
        val file = File(filePath)
        // Requires an existing regular file whose canonical path lies below the directory's
        // canonical path.
        return (targetDir.isDirectory && file.exists() && file.isFile
                && file.canonicalPath.startsWith(targetDir.canonicalPath.let {
                    // The trailing separator stops a sibling such as /data/files2/a from matching
                    // /data/files, and canonical paths resolve .. segments and symlinks before
                    // comparing.
                    if (it.endsWith(File.separator)) it else it + File.separator
                }))
    }

    @JvmStatic
    fun removeFile(filepath: String?): Boolean {
        filepath ?: return false
        val file = File(filepath)
        // Directories are never removed; for a regular file, the result of delete is returned.
        if (file.isFile) {
            Logger.d("Delete file %s", file.absolutePath)
            return file.delete()
        }
        return false
    }

    @JvmStatic
    fun saveTempImage(directory: File?, prefix: String?, bitmap: Bitmap): String? {
        var fos: FileOutputStream? = null
        try {
            // A null directory makes createTempFile use the default temp directory. On a caught
            // exception the method logs and returns null, and finally closes the stream on every
            // path.
            val tempFile = File.createTempFile(prefix, ".jpg", directory)
            fos = FileOutputStream(tempFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos)
            fos.flush()
            return tempFile.absolutePath
        } catch (e: IOException) {
            Logger.w(e, "Failed to save a temp image file")
        } catch (e: IllegalStateException) {
            Logger.w(e, "Failed to save a temp image file")
        } finally {
            IOUtil.closeQuietly(fos)
        }
        return null
    }

    fun formatFileSize(file: File): String {
        val fileSizeInBytes = file.length().toDouble()
        val fileSizeInKB = fileSizeInBytes / 1024
        val fileSizeInMB = fileSizeInKB / 1024
        val format = DecimalFormat("#.#")
        // Uses 1024-based units, and "#.#" drops a trailing zero: 1,536 bytes gives "1.5 KB" and
        // 2,097,152 bytes gives "2 MB". Under 1,024 bytes the raw double prints, as in "512.0
        // Bytes".
        return if (fileSizeInMB >= 1) {
            "${format.format(fileSizeInMB)} MB"
        } else if (fileSizeInKB >= 1) {
            "${format.format(fileSizeInKB)} KB"
        } else {
            "$fileSizeInBytes Bytes"
        }
    }
}
