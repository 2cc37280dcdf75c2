/*
 * Queues HTTP requests, signs them with the Authenticator's token, and runs at most
 * MAX_IN_FLIGHT_REQUESTS of them at once on the network executor, handing results to callbacks on
 * the main thread. enqueue and every finished request call drainQueue, which either starts queued
 * requests or, when no token exists, asks the authenticator to log in and waits for
 * onAuthenticated or onAuthenticationFailed. processRequest adds headers, sends the request,
 * retries failures, puts a 401 request back at the head of the queue after dropping the token, and
 * turns file, PDF or text bodies into responses. The deque is guarded by its own monitor, and
 * inFlightCount is shared across network and main threads.
 */
package co.lorbemex.android.api.lib

import android.net.Uri
import co.lorbemex.android.UjetErrorCode
import co.lorbemex.android.api.lib.exception.AuthorizationException
import co.lorbemex.android.api.lib.exception.JwtSigningException
import co.lorbemex.android.api.lib.exception.NetworkException
import co.lorbemex.android.api.response.MessageResponse
import co.lorbemex.android.clean.presentation.general.UjetErrorHandler
import co.lorbemex.android.clean.util.AppExecutors
import co.lorbemex.android.commons.libs.uson.Serializer
import co.lorbemex.android.commons.libs.uson.Uson
import co.lorbemex.android.commons.util.FileUtil
import co.lorbemex.android.commons.util.IOUtil
import co.lorbemex.android.data.model.ChatTranscriptResponse
import co.lorbemex.android.data.model.MediaContentResponse
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.libs.logger.Logger
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicInteger

internal class ApiRunner(
        private val configuration: Configuration,
        uson: Uson,
        private val executors: AppExecutors,
        private val authenticator: Authenticator,
        private val errorHandler: UjetErrorHandler
) : Authenticator.OnAuthenticationListener {
    private val serializer: Serializer = uson
    /**
     * ArrayDeque is not thread-safe, so each read or change below happens inside
     * synchronized(queue).
     */
    private val queue = ArrayDeque<RequestEntry<*>>()
    /**
     * Counts requests handed to the network executor whose callbacks have not yet run; drainQueue
     * compares it with MAX_IN_FLIGHT_REQUESTS.
     */
    private val inFlightCount = AtomicInteger()

    init {
        // The runner registers itself so that a new token or a failed login reaches the two
        // Authenticator callbacks below.
        synchronized(authenticator) { authenticator.addListener(this) }
    }

    fun <T> enqueue(httpRequest: HttpRequest, cls: Class<T>, callback: ApiCallback<T>?) {
        synchronized(queue) { queue.add(RequestEntry(httpRequest, cls, callback)) }
        drainQueue()
    }

    /**
     * Passes the throwable to the callback unchanged, skipping the error handler; clearing the
     * callback means the entry reports at most once.
     */
    private fun dispatchFailure(entry: RequestEntry<*>, e: Throwable) {
        executors.mainThread.execute {
            entry.callback?.onFailure(entry.request, e)
            entry.callback = null
        }
    }

    /**
     * Reports auth and network errors to the error handler,
     * other failures to the request's callback
     */
    private fun notifyFailure(entry: RequestEntry<*>, e: Throwable) {
        // Unknown host, refused connection and timeouts, whether thrown directly or as the cause,
        // are all reported as a NetworkException.
        executors.mainThread.execute {
            val exception = if ((e !is UnknownHostException && e !is ConnectException &&
                            e !is SocketTimeoutException &&
                            e.cause !is SocketTimeoutException &&
                            e.cause !is ConnectException)) {
                e
            } else {
                NetworkException()
            }

            val errorCode = when {
                exception is AuthorizationException -> {
                    UjetErrorCode.AUTHENTICATION_ERROR.errorCode
                }
                exception is JwtSigningException -> {
                    UjetErrorCode.AUTHENTICATION_JWT_ERROR.errorCode
                }
                // Network errors on URLs containing "rating", "calls", "chats" or "emails" go to
                // the request's callback instead of the global handler.
                exception is NetworkException && !entry.request.url.contains("rating")
                        && !entry.request.url.contains("calls")
                        && !entry.request.url.contains("chats")
                        && !entry.request.url.contains("emails") -> {
                    UjetErrorCode.NETWORK_ERROR.errorCode
                }
                else -> 0
            }
            // When the global handler takes the error, the request's callback is neither called
            // nor cleared.
            if (errorCode > 0) {
                errorHandler.handleError(errorCode)
            } else {
                entry.callback?.onFailure(entry.request, exception)
                entry.callback = null
            }
        }
    }

    /**
     * Used for saved files: only status 200 counts as success. Any other status becomes a bare
     * IOException, which notifyFailure maps to code 0, so it goes to the callback.
     */
    private fun dispatchObjectResponse(entry: RequestEntry<*>, statusCode: Int, data: Any?, headers: HttpHeaders) {
        entry.callback?.let {
            executors.mainThread.execute {
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    // Given HTTP code is ok => dispatch with response object
                    val response = ApiResponse<Any?>(statusCode, "", data, headers)
                    entry.respond(response)
                } else {
                    // Given HTTP code is not ok => dispatch with failure
                    notifyFailure(entry, IOException())
                }
            }
        }
    }

    private fun dispatchStringResponse(entry: RequestEntry<*>, statusCode: Int, body: String?, headers: HttpHeaders) {
        entry.callback?.let {
            // A null body dispatches nothing, and the callback stays set.
            if (body == null) {
                return
            }
            executors.mainThread.execute {
                // Any status below 400, 3xx included, is a success. From 400 up, the body is read
                // as a MessageResponse, and only its message becomes the response data.
                val apiResponse = if (statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                    // A String response type takes the body as it came.
                    val obj = if (entry.responseType == String::class.java) {
                        body
                    } else {
                        serializer.deserialize(body, entry.responseType)
                    }
                    ApiResponse<Any?>(statusCode, body, obj, headers)
                } else {
                    val response = serializer.deserialize(body, MessageResponse::class.java)
                    val message = response?.message
                    ApiResponse<Any?>(statusCode, body, message, headers).also {
                        Logger.d(
                                "%s %s => %d %s",
                                entry.request.method,
                                entry.request.url,
                                statusCode,
                                message)
                    }
                }
                entry.respond(apiResponse)
            }
        }
    }

    /**
     * Uses the same error-code mapping as notifyFailure, but without the URL exceptions for
     * network errors, and applies it to every queued entry.
     */
    override fun onAuthenticationFailed(throwable: Throwable) {
        val e = if ((throwable !is UnknownHostException && throwable !is ConnectException &&
                        throwable !is SocketTimeoutException &&
                        throwable.cause !is SocketTimeoutException &&
                        throwable.cause !is ConnectException)) {
            throwable
        } else {
            NetworkException()
        }
        val errorCode = when (e) {
            is AuthorizationException -> {
                UjetErrorCode.AUTHENTICATION_ERROR.errorCode
            }
            is JwtSigningException -> {
                UjetErrorCode.AUTHENTICATION_JWT_ERROR.errorCode
            }
            is NetworkException -> {
                UjetErrorCode.NETWORK_ERROR.errorCode
            }
            else -> 0
        }

        synchronized(queue) {
            queue.forEach { entry ->
                val callback = entry.callback
                val request = entry.request
                // Verify-form requests always get the original throwable. Other requests with a
                // mapped code call the handler once per entry, except "rating" URLs, which fall
                // through to their callback when one is set.
                if (errorCode > 0 && request.url.contains("forms/verify")) {
                    dispatchFailure(entry, throwable)
                } else if (errorCode > 0 && !request.url.contains("rating")) {
                    errorHandler.handleError(errorCode)
                } else if (callback != null) {
                    dispatchFailure(entry, throwable)
                }
            }
            // Cleared entries are dropped, not kept for a later login.
            queue.clear()
        }
    }

    /**
     * A fresh token lets queued requests start.
     */
    override fun onAuthenticated(authToken: AuthToken) {
        drainQueue()
    }

    private fun processRequest(authToken: AuthToken, entry: RequestEntry<*>) {
        val request = entry.request

        // Only requests to the configured endpoint get the SDK and Authorization headers and the
        // device id substitution.
        if (request.url.startsWith(configuration.endpointUrl)) {
            // Should only attempt to add auth header to our own endpoint
            request.headers = request.headers ?: HashMap()
            // The headers map is created when the request has none.
            request.headers?.set("Ujet-Sdk-Version", "2.16.0")

            val auth = String.format("Bearer %s", authToken.authToken)
            request.headers = request.headers ?: HashMap()
            request.headers?.set("Authorization", auth)
            // In the URL the placeholder is URL-encoded, so "%3Cdevice_id%3E" is matched; a JSON
            // body holds it as is. A null payload or deviceId inserts the text "null".
            request.url = request.url.replace(Regex(Uri.encode("<device_id>")), authToken.payload?.deviceId.toString())
            request.body = request.body?.replace("<device_id>", authToken.payload?.deviceId.toString())
        }

        // The callback below runs on a network thread once this processor executes.
        val processor = HttpProcessor(request, true, object : HttpCallback {
            override fun onFailure(httpRequest: HttpRequest, e: IOException) {
                // The slot is freed first, so the retry or drain below can fill it.
                inFlightCount.decrementAndGet()
                val count = entry.incrementAttempts()
                // Attempts count both IO failures and 401s: failures bring the count to 1 and then
                // 2, each followed by a retry, and the third failure (count 3) reports. The retry
                // reuses the same token and skips the queue and the in-flight limit check.
                if (count < MAX_ATTEMPTS_ON_FAILURE) {
                    Logger.v("Retry request [%s] %s", httpRequest.method, httpRequest.url)
                    // Immediate retry
                    processRequest(authToken, entry)
                } else {
                    Logger.v("Request failed [%s] %s", httpRequest.method, httpRequest.url)
                    notifyFailure(entry, e)
                    drainQueue()
                }
            }

            override fun onResponse(httpRequest: HttpRequest, response: HttpResponse) {
                inFlightCount.decrementAndGet()
                val statusCode = response.statusCode
                // The entry goes back to the head of the queue. Below the attempt limit, dropping
                // the token makes drainQueue call authenticate. At the limit, the whole queue,
                // this entry included, fails with an AuthorizationException.
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    synchronized(queue) {
                        // Add the entry back to top of queue
                        queue.addFirst(entry)
                    }
                    Logger.w("Unauthorized! This request will be ran after authentication")
                    val count = entry.incrementAttempts()
                    if (count < MAX_ATTEMPTS_ON_FAILURE) {
                        authenticator.invalidateAuthToken()
                        drainQueue()
                    } else {
                        onAuthenticationFailed(AuthorizationException("Failed to authenticate"))
                    }
                    // The early return skips the drainQueue at the end, since the drain above has
                    // already run.
                    return
                }
                // A non-empty X-File-Name header means the body is a file, saved under that name
                // inside the request's file directory.
                val fileName = response.headers["X-File-Name"] ?: ""
                if (fileName.isNotEmpty()) {
                    Logger.v("%s %s\n => [%d]", httpRequest.method, httpRequest.url, statusCode)
                    val inputStream = response.inputStream
                    val dstFile = File(httpRequest.file, fileName)
                    try {
                        try {
                            // Names such as "../x" that resolve outside the target directory are
                            // rejected before any bytes are written.
                            if (!isInsideDirectory(dstFile, File(httpRequest.file, "."))) {
                                throw IOException("File name resolves outside of target directory")
                            }
                            FileUtil.copyInputStreamToFile(inputStream, dstFile)
                            val `object` = MediaContentResponse(fileName, dstFile)
                            dispatchObjectResponse(entry, statusCode, `object`, response.headers)
                        } catch (e: Exception) {
                            Logger.w(e, "Failed to write file %s", dstFile)
                            // Write failures are reported as a plain IOException, which reaches
                            // the callback rather than the handler.
                            notifyFailure(entry, IOException())
                        }
                    } finally {
                        // The response stream is closed whether or not the copy succeeded.
                        IOUtil.closeQuietly(inputStream)
                    }
                } else {
                    val contentType = response.headers.getAll("content-type")
                    // PDF responses are saved as a chat transcript named after the company and
                    // today's date in yyyy-MM-dd form.
                    if (contentType != null && contentType.contains("application/pdf")) {
                        Logger.v("%s %s\n => [%d]", httpRequest.method, httpRequest.url, statusCode)
                        val inputStream = response.inputStream
                        val transcriptName = "Chat Transcript with ${configuration.companyName} " +
                                "on ${LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))}"
                        val dstFile = File(httpRequest.file, transcriptName)
                        try {
                            FileUtil.copyInputStreamToFile(inputStream, dstFile)
                            val transcriptResponse = ChatTranscriptResponse("finished").also {
                                it.transcriptFile = dstFile
                                it.transcriptName = transcriptName
                            }
                            dispatchObjectResponse(entry, statusCode, transcriptResponse, response.headers)
                        } catch (e: Exception) {
                            Logger.w(e, "Failed to write file %s", dstFile)
                            notifyFailure(entry, IOException())
                        } finally {
                            IOUtil.closeQuietly(inputStream)
                        }
                    } else {
                        // All other responses are read whole as text and parsed in
                        // dispatchStringResponse.
                        val body = IOUtil.readString(response.inputStream)
                        Logger.v("%s %s\n => [%d] %s", httpRequest.method, httpRequest.url, statusCode, body)
                        dispatchStringResponse(entry, statusCode, body, response.headers)
                    }
                }
                // Each finished response frees a slot, so the next queued request can start.
                drainQueue()
            }
        })
        // The count rises before execution, so the callback's decrement can never come first.
        inFlightCount.incrementAndGet()
        executors.networkIO.execute(processor)
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The added separator stops "/data/dir" from
     * accepting "/data/dir2/x".
     */
    private fun isInsideDirectory(file: File, directory: File): Boolean {
        val dirPath = directory.canonicalPath
        val prefix = if (dirPath.endsWith(File.separator)) dirPath else dirPath + File.separator
        return file.canonicalPath.startsWith(prefix)
    }

    private fun drainQueue() {
        val authToken: AuthToken?
        val readLock = authenticator.lock.readLock()
        // The read lock is held only while the token is read, never while requests start.
        readLock.lock()
        authToken = try {
            authenticator.authToken
        } finally {
            readLock.unlock()
        }
        // With no token, queued entries wait until the authenticator calls one of the two listener
        // methods.
        if (authToken == null) {
            authenticator.authenticate()
            return
        }
        synchronized(queue) {
            // processRequest raises inFlightCount before it returns, which bounds this loop. For
            // example, with 1 request in flight and 3 queued, only one more is polled.
            while (queue.isNotEmpty() && inFlightCount.get() < MAX_IN_FLIGHT_REQUESTS) {
                queue.poll()?.let { processRequest(authToken, it) }
            }
        }
    }

    /**
     * A queued request together with its expected response type, its one-shot callback and its
     * attempt counter, which persists across retries and requeues.
     */
    inner class RequestEntry<T>(val request: HttpRequest, val responseType: Class<T>, var callback: ApiCallback<T>?) {
        private var attemptCount: Int = 0

        /**
         * Hands the response to the callback, whose type matches responseType, and clears it.
         */
        @Suppress("UNCHECKED_CAST")
        fun respond(response: ApiResponse<Any?>) {
            callback?.onResponse(request, response as ApiResponse<T>)
            callback = null
        }
        /**
         * Synchronized because failure and 401 callbacks for the same entry can run on different
         * network threads.
         */
        @Synchronized
        fun incrementAttempts(): Int {
            return ++attemptCount
        }
    }

    companion object {
        const val MAX_ATTEMPTS_ON_FAILURE: Int = 3
        const val MAX_IN_FLIGHT_REQUESTS: Int = 2
        /**
         * Holds the shared runner that getInstance fills on first use.
         */
        @JvmStatic
        var instance: ApiRunner? = null

        /**
         * The one ApiRunner of the process, created on first use.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(
            configuration: Configuration,
            uson: Uson,
            executors: AppExecutors,
            authenticator: Authenticator,
            errorHandler: UjetErrorHandler
        ): ApiRunner {
            // Later calls return the existing runner and ignore their arguments.
            return instance ?: ApiRunner(configuration, uson, executors, authenticator, errorHandler)
                .also { instance = it }
        }
    }

}
