package co.lorbemex.android.libs.logger

import android.content.Context
import android.os.Build
import co.lorbemex.android.api.constant.HttpMethod
import co.lorbemex.android.api.lib.HttpCallback
import co.lorbemex.android.api.lib.HttpProcessor
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.api.lib.HttpResponse
import co.lorbemex.android.api.request.LogsRequest
import co.lorbemex.android.clean.util.AppExecutors
import co.lorbemex.android.common.log.LogQueue
import co.lorbemex.android.common.log.UjetLogEntity
import co.lorbemex.android.common.util.StringUtil
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.modulemanager.EntryPointFactory
import co.lorbemex.android.modulemanager.entrypoints.call.CallTransportFactory
import co.lorbemex.android.modulemanager.entrypoints.chat.ChatTransportFactory
import java.io.IOException
import java.net.URL
import kotlin.concurrent.read

class UjetLogger(context: Context, configuration: Configuration,
                 private val appExecutors: AppExecutors,
                 private val localRepository: LocalRepository) {

    private val appVersion = configuration.appVersionName

    private val baseUrl = configuration.endpointUrl

    var proxyUrl: String?

    var proxyAuthToken: String?

    private val logQueue = LogQueue()

    var endUserId: String? = null

    /** Step by which the queue limit grows, and number of oldest entries dropped once it stops growing */
    private val batchSize = 100

    /** Queue size at which the logs are flushed. */
    private var queueLimit = 100

    /** 
     * How many times the initial queue size must be reached in order to consider is as full
     * and start removing oldest entries.
     */
    private val retryFactor = 10

    /** Flag that allows sending the queued logs */
    var enabled = true

    /** False when the API domain is one of Logger.excludedDomains: logs are then kept, not sent */
    var isDomainAllowed = true

    var subdomain = localRepository.getSubdomain()

    init {
        val authenticator = Injection.provideAuthenticator(context)
        // Proxy details are read here, under the authenticator's read lock; later ones come from
        // Authenticator.setLogProxy through updateProxy.
        proxyUrl = authenticator.lock.read { authenticator.logProxyUrl }
        proxyAuthToken = authenticator.lock.read { authenticator.logProxyAuthToken }
    }

    fun addLog(logLevel: String, msg: String, throwable: Throwable?) {
        val ujetLogEntity = UjetLogEntity(logLevel, msg)
                .addData("app_version", appVersion)
                .addData("throwable", StringUtil.throwableToString(throwable))
                .addData("company", subdomain)
                .addData("end_user_id", endUserId)

        // The SDK level is attached only to error-level entries or entries carrying a throwable.
        if ("error" == logLevel || throwable != null) {
            ujetLogEntity.addData("android_sdk", Build.VERSION.SDK_INT)
        }

        // Call details take precedence: chat ids are added only when there is no current call.
        localRepository.getCall()?.let { call ->
            val callId = "${call.id}"
            val transportFactory = EntryPointFactory
                    .provideEntryPoint(CallTransportFactory::class.java)

            ujetLogEntity
                    .addData("call_id", callId)
                    .addData("tracker_id", "call_$callId")
                    .addData(
                            transportFactory.transportType,
                            transportFactory.transportVersion
                    )
        } ?: localRepository.getChat()?.let { chat ->
            val chatId = "${chat.id}"
            val transportFactory = EntryPointFactory
                    .provideEntryPoint(ChatTransportFactory::class.java)

            ujetLogEntity
                    .addData("chat_id", chatId)
                    .addData("tracker_id", "chat_$chatId")
                    .addData(
                            transportFactory.transportType,
                            transportFactory.transportVersion
                    )

        }

        logQueue.addEntry(ujetLogEntity)

        // A flush is triggered once the queue holds at least queueLimit entries, which starts at
        // 100 and grows after failed sends.
        if (logQueue.copyEntries().size >= queueLimit) {
            flush()
        }
    }

    /**
     * Synchronized so two flushes cannot both copy the same entries before sendLogs clears the
     * queue.
     */
    @Synchronized fun flush() {
        val logs = logQueue.copyEntries()

        if (logs.isNotEmpty() && enabled && isDomainAllowed) {
            // Local copies let the null check smart-cast the mutable properties.
            val proxyUrl = proxyUrl
            val proxyAuthToken = proxyAuthToken
            if (proxyUrl != null && proxyAuthToken != null) {
                sendLogs(logs, proxyUrl, proxyAuthToken, ::onSendSuccess, ::onSendFailure)
            } else {
                Logger.log("ERROR: Invalid Logger Proxy details")
            }

        }
    }

    private fun sendLogs(logs: MutableList<UjetLogEntity>, proxyUrl: String, proxyAuthToken: String,
                         onSendSuccess: () -> Unit, onSendFailure: () -> Unit) {
        val authToken = "Bearer $proxyAuthToken"
        val authHeader = "Authorization" to authToken
        val logUrl = buildLogUrl(proxyUrl, baseUrl)

        // The captured entries are removed from the queue before the request is queued, so
        // entries added meanwhile stay for a new batch. The captured list is kept for
        // re-queueing on failure.
        synchronized(logQueue) {
            logQueue.entries.removeAll { entry -> logs.any { it === entry } }
        }
        val request = LogsRequest(logs)
        // Not applied to the request
        val method = HttpMethod.Get
        val httpRequest = HttpRequest.Builder(logUrl)
                .addHeader(authHeader.first, authHeader.second)
                .setJsonBody(request.toJson())
                .build()

        // The request runs on the executor. Retries come only from the failure callback
        // re-queueing the entries, not from auth refresh.
        appExecutors.networkIO.execute(HttpProcessor(httpRequest, tryRefreshAuth = false,
                callback = object : HttpCallback {
                    override fun onFailure(request: HttpRequest, e: IOException) {
                        // Failed logs go back at index 0, ahead of entries added since, so the
                        // oldest entries stay first.
                        synchronized(logQueue) {
                            logQueue.entries.addAll(0, logs)
                        }

                        // Each failure raises the limit by 100 until it reaches 1000 (100 × 10),
                        // i.e. after nine failures. From then on, each failure drops the 100
                        // oldest entries instead.
                        if (queueLimit >= batchSize * retryFactor) {
                            logQueue.removeFirstEntries(batchSize)
                        } else {
                            queueLimit += batchSize
                        }

                        onSendFailure()
                    }

                    override fun onResponse(request: HttpRequest, response: HttpResponse) {
                        onSendSuccess()
                    }
                }
        ))
    }

    /**
     * Called after new proxy details were set: sending is allowed again and queued logs go out.
     */
    fun updateProxy() {
        enabled = true
        flush()
    }

    private fun onSendSuccess() {
        Logger.log("Logs sent successfully!")
    }

    private fun onSendFailure() {
        Logger.log("ERROR: Failed to send the log to the Logger Proxy")
    }

    companion object {

        /**
         * Builds the full logs endpoint URL.
         *
         * - If [proxyUrl] is already absolute, it is used as-is and only the
         *   `/log` path is appended.
         * - If [proxyUrl] is a relative path, it is prefixed with the
         *   `scheme://authority` derived from [baseUrl], then `/log` is appended.
         * - If neither is usable, falls back to `<proxyUrl>/log`.
         */
        @JvmStatic
        fun buildLogUrl(proxyUrl: String, baseUrl: String?): String {
            // Surrounding whitespace and trailing slashes are removed so that appending "/log"
            // never produces "//log".
            val sanitizedProxyUrl = proxyUrl.trim().trimEnd('/')
            val endpointUrl = when {
                sanitizedProxyUrl.startsWith("http://") ||
                    sanitizedProxyUrl.startsWith("https://") -> sanitizedProxyUrl
                !baseUrl.isNullOrEmpty() -> {
                    runCatching { URL(baseUrl) }
                        .getOrNull()
                        ?.let { url -> "${url.protocol}://${url.authority}".trimEnd('/') }
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { base -> "$base/${sanitizedProxyUrl.trimStart('/')}" }
                        // Fall back to the original proxyUrl when baseUrl is malformed.
                        ?: sanitizedProxyUrl
                }
                // No baseUrl available: append /log to whatever the caller gave us.
                else -> sanitizedProxyUrl
            }

            // "/log" is appended in every branch, including the fallbacks.
            return "$endpointUrl/log"
        }
    }
}
