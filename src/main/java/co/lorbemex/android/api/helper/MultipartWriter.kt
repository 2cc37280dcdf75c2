/*
 * Builds a multipart/form-data request body directly on an HttpURLConnection. The constructor must
 * run before the connection is connected: it turns on output, sets the Content-Type header with a
 * boundary based on the current time, and opens the output stream behind a PrintWriter in the
 * given charset. Callers add parts with write, writeField or writeFile, then call
 * writeClosingBoundary once at the end. Text goes through the writer while file bytes go straight
 * to the shared output stream, so each step flushes the writer before the other path writes.
 */
package co.lorbemex.android.api.helper

import co.lorbemex.android.api.lib.MultipartContent
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.HttpURLConnection

internal class MultipartWriter(connection: HttpURLConnection, charset: String) {
    /**
     * The boundary changes with the millisecond the writer is created, and it is also the
     * separator the parts below write.
     */
    private val boundary: String = "===" + System.currentTimeMillis() + "==="

    private val outputStream: OutputStream
    private val writer: PrintWriter

    init {
        connection.useCaches = false
        connection.doOutput = true
        connection.doInput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        outputStream = connection.outputStream
        // Auto-flush in PrintWriter acts only on println, printf and format, never on append, so
        // each write method below flushes on its own.
        writer = PrintWriter(OutputStreamWriter(outputStream, charset), true)
    }

    /**
     * The trailing "--" marks the last boundary; close also closes the connection's output stream,
     * so no part can be written afterwards.
     */
    fun writeClosingBoundary() {
        writer
                .append("--$boundary--")
                .append(CRLF)
                .close()
    }

    fun write(content: MultipartContent) {
        // Content without a file becomes a text field named by title with description as its
        // value; a null title or description becomes an empty string.
        if (!content.hasFile) {
            writeField(content.title.orEmpty(), content.description.orEmpty())
            return
        }
        // The field name falls back to "file", and the non-null assertion throws if hasFile is
        // true while file is null.
        writeFile(content.fieldName ?: "file", content.fileName.orEmpty(), content.mimeType.orEmpty(), content.file!!)
    }

    @Throws(IOException::class)
    fun writeFile(fieldName: String, fileName: String, mimeType: String, file: File) {
        writer
                .append("--$boundary")
                .append(CRLF)
                .append("Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$fileName\"")
                .append(CRLF)
                .append("Content-Type: $mimeType")
                .append(CRLF)
                .append("Content-Transfer-Encoding: binary")
                .append(CRLF)
                .append(CRLF)
                .flush()
        // Raw file bytes are copied to the underlying stream in 4096-byte chunks; the header text
        // was flushed first so it comes before them.
        FileInputStream(file).use { inputStream ->
            inputStream.copyTo(outputStream, 4096)
        }
        outputStream.flush()
        // This CRLF ends the binary part before the next boundary line.
        writer
                .append(CRLF)
                .flush()
    }

    fun writeField(name: String, value: String) {
        writer
                .append("--$boundary")
                .append(CRLF)
                .append("Content-Disposition: form-data; name=\"$name\"")
                .append(CRLF)
                .append(CRLF)
                .append(value)
                .append(CRLF)
                .flush()
    }

    companion object {
        private const val CRLF = "\r\n"
    }
}
