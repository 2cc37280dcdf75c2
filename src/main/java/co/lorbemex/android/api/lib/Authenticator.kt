/*
 * Runs the sign-in flow that turns a payload signed by the host app into a stored auth token.
 * authenticate() asks the app's request listener to sign the user name. The signed JWT reaches
 * processSignedToken, which saves the end user and looks up the phone number. requestAuthToken
 * then posts to auth/token, and RequestAuthTokenCallback hands the reply to storeAuthTokenResponse
 * and then to applyAuthToken or failAuthentication. Each round carries the requestSeq value it
 * started with: stages drop work whose seq is older than requestSeq, and listeners hear a result
 * only once completedSeq has caught up with requestSeq.
 */
package co.lorbemex.android.api.lib

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.lorbemex.android.UjetPayloadType
import co.lorbemex.android.api.constant.HttpMethod
import co.lorbemex.android.api.lib.exception.JwtSigningException
import co.lorbemex.android.clean.data.auth.AuthTokenResponse
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.device.usecase.GetPhoneNumber
import co.lorbemex.android.clean.domain.enduser.usecase.SaveEndUser
import co.lorbemex.android.clean.entity.auth.AuthTokenRequestPayload
import co.lorbemex.android.clean.entity.enduser.EndUser
import co.lorbemex.android.clean.util.AppExecutors
import co.lorbemex.android.common.util.JwtUtil
import co.lorbemex.android.commons.libs.uson.Serializer
import co.lorbemex.android.commons.libs.uson.Uson
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.UjetInternal
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.modulemanager.EntryPointFactory
import co.lorbemex.android.modulemanager.common.UjetModule
import java.io.UnsupportedEncodingException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class Authenticator(
    val configuration: Configuration,
    context: Context,
    val executors: AppExecutors,
    serializer: Uson,
    val useCaseHandler: UseCaseHandler,
    val saveEndUser: SaveEndUser,
    val getPhoneNumber: GetPhoneNumber
) {

    val serializer: Serializer = serializer
    val prefs =
        context.getSharedPreferences("co.lorbemex.android.data.auth", Context.MODE_PRIVATE)
    val broadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(context)
    val uson = Uson()
    val lock: ReentrantReadWriteLock = ReentrantReadWriteLock()
    val listeners = ArrayList<OnAuthenticationListener>()

    /**
     * Restored at construction from the copy that storeAuthTokenResponse serializes under
     * "auth_token". invalidateAuthToken clears it.
     */
    var authToken: AuthToken? = uson.deserialize(prefs.getString("auth_token", null), AuthToken::class.java)

    /**
     * These hold whatever setLogProxy last set. storeAuthTokenResponse writes them back to prefs
     * even when a response carries no proxy.
     */
    var logProxyUrl : String? = prefs.getString("log_proxy_url", null)
    var logProxyAuthToken : String? = prefs.getString("log_proxy_auth_token", null)

    /**
     * Sequence pair for sign-in rounds: requestSeq counts started rounds and completedSeq the
     * highest finished one, always raised through max. Example: with requestSeq 3 and completedSeq
     * 2, a late result for seq 2 leaves completedSeq at 2 and notifies nobody, while seq 3 raises
     * it to 3 and notifies listeners.
     */
    @Volatile
    var requestSeq = 0
    @Volatile
    var completedSeq = 0

    /**
     * Included in the token request only when nonce is non-null. invalidateAuthToken resets both,
     * and so does the retry in handleAuthResponse.
     */
    var callId = 0
    var nonce: String? = null

    /**
     * Returns the stored name or creates one such as "Mobile User - " plus the local month/day and
     * hour:minute. It stores the new name, so later reads return it until processSignedToken
     * removes it.
     */
    val userName: String
        get() = prefs.getString("user_name", null) ?: run {
            val dateFormat = SimpleDateFormat("MM/dd HH:mm", Locale.US)
            dateFormat.timeZone = TimeZone.getDefault()
            String.format("Mobile User - %s", dateFormat.format(Date())).also { username ->
                prefs.edit()
                    .putString("user_name", username)
                    .apply()
            }
        }

    /**
     * Does nothing while a round is pending. Otherwise it bumps requestSeq before posting, so
     * callbacks from earlier rounds compare as stale. The signing request itself runs on the
     * main-thread executor.
     */
    @Synchronized
    fun authenticate() {
        if (hasPendingRequest()) {
            return
        }

        val seq = ++requestSeq
        // Request signed payload
        executors.mainThread.execute {
            val request = hashMapOf<String, Any>(
                "name" to userName
            )

            val requestSignedPayloadCallback = RequestSignedPayloadCallback(this@Authenticator, seq)
            UjetInternal.getUjetRequestListener()
                .onSignPayloadRequest(request, UjetPayloadType.AuthToken, requestSignedPayloadCallback)
        }

        // The nonce and call id are logged only when both are set. They take effect later, in
        // requestAuthToken.
        if (TextUtils.isEmpty(nonce) || callId == 0) {
            Logger.info("Begin to authenticate")
        } else {
            Logger.info("Begin to authenticate with call id: %d, nonce: %s", callId, nonce)
        }
    }

    /**
     * True from the moment authenticate() bumps requestSeq until a fail, apply or signing error
     * raises completedSeq to match.
     */
    @Synchronized
    fun hasPendingRequest() = completedSeq < requestSeq

    /**
     * The listener hears the result of every later sign-in (ApiRunner releases its queue on it).
     */
    fun addListener(listener: OnAuthenticationListener) {
        // Duplicates are ignored, so each listener gets one call per reported result.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * Nonce and call id of an in-app IVR call (deep link or PSTN push), sent with the next token
     * request; (null, 0) clears them.
     */
    @Synchronized
    fun setMetaCredentials(nonce: String?, callId: Int) {
        this.nonce = nonce
        this.callId = callId
    }

    /**
     * Runs on the main thread. It always records seq as completed, but reports the failure only if
     * no newer round was started meanwhile.
     */
    fun failAuthentication(seq: Int, throwable: Throwable) {
        executors.mainThread.execute {
            completedSeq = max(completedSeq, seq)
            if (completedSeq >= requestSeq) {
                listeners.forEach { it.onAuthenticationFailed(throwable) }
            }
        }
    }

    /**
     * Returns without notifying anyone when the token has no payload. Otherwise it tags the logger
     * with a nonzero end user id and any subdomain before the main-thread completion check used by
     * failAuthentication.
     */
    fun applyAuthToken(seq: Int, token: AuthToken) {
        val tokenPayload = token.payload ?: return

        val endUserId = tokenPayload.endUserId ?: 0
        if (endUserId != 0) {
            Logger.ujetLogger?.endUserId = if (endUserId == 0) null else endUserId.toString()
        }

        val subdomain = tokenPayload.subdomain
        if (subdomain != null) {
            Logger.ujetLogger?.subdomain = subdomain
        }

        executors.mainThread.execute {
            completedSeq = max(completedSeq, seq)
            if (completedSeq >= requestSeq) {
                listeners.forEach { it.onAuthenticated(token) }
            }
        }
    }

    fun requestAuthToken(seq: Int, token: String, endUser: EndUser, phoneNumber: String?) {
        // Drops the call when authenticate() has started a newer round since this seq.
        synchronized(this@Authenticator) {
            if (seq < requestSeq) {
                return
            }
        }

        val companyKey = configuration.companyKey

        // The push token comes from the host app's request listener each time. It is sent as
        // device_token.
        val pushToken = UjetInternal.getUjetRequestListener().onRequestPushToken()

        val uuid = this.uuid

        val appIdentifier = Configuration.getInstance().appIdentifier

        val jsonModules = JSONArray()
        // Lists the module name of every UjetModule entry point, so the server sees which modules
        // are present.
        EntryPointFactory.provideEntryPoints(UjetModule::class.java)
                .forEach {
                    jsonModules.put(it.moduleName)
                }

        var requestBody: String? = null

        try {
            // The body is {"end_user":{company_id, token, device:{...}}}. putOpt leaves out
            // phone_number when the lookup returned null.
            val requestJson = JSONObject()
                    .put("end_user", JSONObject()
                            .put("company_id", companyKey)
                            .put("token", token)
                            .put("device", JSONObject()
                                    .put("device_type", "android")
                                    .put("device_token", pushToken)
                                    .put("device_uuid", uuid)
                                    .put("app_identifier", appIdentifier)
                                    .putOpt("phone_number", phoneNumber)
                                    .put("modules", jsonModules)))
            // nonce and call_id go at the top level, beside end_user, and only when a nonce is
            // set.
            if (nonce != null) {
                requestJson.putOpt("nonce", nonce)
                        .putOpt("call_id", callId)
            }
            requestBody = requestJson.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val request = HttpRequest.Builder(configuration.endpointUrl, "auth/token", HttpMethod.Post)
                .addHeader("Ujet-Sdk-Version", "2.16.0")
                .apply { body = requestBody }
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .build()
        // The callback keeps seq, end user, signed token and phone number, so handleAuthResponse
        // can resend the same request without the nonce.
        executors.networkIO.execute(HttpProcessor(request, true, RequestAuthTokenCallback(this, seq, endUser, token, phoneNumber)))
    }

    /**
     * Returns false when the response has no token, when JwtUtil rejects it, or when its payload
     * does not deserialize. Only on true are authToken, the log proxy values and their prefs
     * updated, all under the write lock.
     */
    fun storeAuthTokenResponse(
        tokenResponse: AuthTokenResponse?
    ): Boolean {
        val accessToken = tokenResponse?.getAuthToken()
        var valid = !accessToken.isNullOrEmpty() && JwtUtil.isValid(accessToken)

        if (valid) {
            // The JWT payload is the second dot-separated segment. It is decoded as URL-safe
            // Base64 text in UTF-8.
            val parts = accessToken!!.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            var body: String? = null
            try {
                body = String(Base64.decode(parts[1], Base64.URL_SAFE), Charsets.UTF_8)
            } catch (e1: UnsupportedEncodingException) {
                // Not possible, ignore
            }

            serializer.deserialize(body, AuthTokenPayload::class.java)?.let {
                lock.writeLock().lock()
                try {
                    authToken = AuthToken(accessToken, it)
                    val logProxyUrl = tokenResponse?.getLogProxyUrl()
                    val logProxyAuthToken = tokenResponse?.getLogProxyAuthToken()
                    // The proxy is applied only when both values are present. With either one
                    // missing, the logger is disabled instead.
                    if (logProxyUrl != null && logProxyAuthToken != null) {
                        setLogProxy(this, logProxyUrl, logProxyAuthToken)
                    } else {
                        Logger.ujetLogger?.enabled = false
                    }
                    prefs.edit()
                            .putString("auth_token", uson.serialize(authToken))
                            .putString("log_proxy_url", this.logProxyUrl)
                            .putString("log_proxy_auth_token", this.logProxyAuthToken)
                            .apply()
                } finally {
                    lock.writeLock().unlock()
                }
            } ?: run {
                valid = false
            }
        }
        return valid
    }

    /**
     * Device id created once per install and persisted under "uuid". requestAuthToken sends it as
     * device_uuid.
     */
    val uuid: String
        get() = prefs.getString("uuid", null) ?: run {
            val uuid = java.util.UUID.randomUUID().toString()
            prefs.edit().putString("uuid", uuid).apply()
            uuid
        }

    /**
     * Clears the token and the persisted proxy values under the write lock. It then clears the
     * nonce and call id under the same object monitor that setMetaCredentials uses.
     */
    fun invalidateAuthToken() {
        lock.writeLock().lock()
        try {
            authToken = null
            prefs.edit()
                    .remove("auth_token")
                    .remove("log_proxy_url")
                    .remove("log_proxy_auth_token")
                    .apply()
        } finally {
            lock.writeLock().unlock()
        }
        synchronized(this@Authenticator) {
            callId = 0
            nonce = null
        }

        Logger.info("Invalidated auth token")
    }

    interface OnAuthenticationListener {

        fun onAuthenticated(token: AuthToken)

        fun onAuthenticationFailed(error: Throwable)
    }

    companion object {

        var instance: Authenticator? = null

        /**
         * The one Authenticator of the process, created on first use.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(
            configuration: Configuration,
            context: Context,
            executors: AppExecutors,
            serializer: Uson,
            useCaseHandler: UseCaseHandler,
            saveEndUser: SaveEndUser,
            getPhoneNumber: GetPhoneNumber
        ): Authenticator {
            // Later calls return the existing instance and ignore their arguments. The application
            // context is kept so no Activity is held.
            return instance ?: Authenticator(
                configuration, context.applicationContext, executors, serializer, useCaseHandler,
                saveEndUser, getPhoneNumber
            ).also { instance = it }
        }

        /**
         * Second stage, entered from RequestSignedPayloadCallback.onToken. It drops stale rounds
         * and fails the round when the JWT is missing or invalid. Otherwise it saves the end user
         * described by the payload and continues to requestAuthToken through the phone-number
         * lookup.
         */
        fun processSignedToken(
            authenticator: Authenticator,
            seq: Int,
            token: String?
        ) {
            synchronized(authenticator) {
                if (seq < authenticator.requestSeq) {
                    return
                }
            }

            if (token.isNullOrEmpty() || !JwtUtil.isValid(token)) {
                Logger.warn("JWT of auth token is invalid")
                val throwable = JwtSigningException("JWT doesn't have a payload")
                authenticator.failAuthentication(seq, throwable)
                return
            }

            val parts = token.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            // Requests an token with processed user information
            // Parsing the token payload to retrieve user information
            val payloadString = try {
                String(Base64.decode(parts[1], Base64.URL_SAFE), Charsets.UTF_8)
            } catch (e1: UnsupportedEncodingException) {
                // Not possible, ignore
                null
            }

            // The payload is read as AuthTokenRequestPayload. A missing name falls back to
            // userName, so the end user always has a name.
            val payload = authenticator.serializer.deserialize(payloadString, AuthTokenRequestPayload::class.java)

            if (payload != null) {
                val name: String = payload.name ?: authenticator.userName
                val endUser = EndUser(payload.identifier, name, payload.email, payload.phoneNumber)
                authenticator.useCaseHandler.execute(authenticator.saveEndUser,
                    SaveEndUser.RequestValues(endUser))

                // Only a name the payload gave as empty reaches this check. Removing "user_name"
                // makes the next userName read generate a fresh one.
                if (TextUtils.isEmpty(endUser.name)) {
                    authenticator.prefs.edit()
                        .remove("user_name")
                        .apply()
                }

                // OnRequestTokenCallback continues to requestAuthToken whether or not the phone
                // number lookup succeeds.
                val getPhoneNumberCallback = OnRequestTokenCallback(authenticator, seq, token, endUser)
                authenticator.useCaseHandler.execute(authenticator.getPhoneNumber,
                    GetPhoneNumber.RequestValues(), getPhoneNumberCallback)
            } else {
                Logger.warn("Auth token request payload doesn't exist")
                val throwable = JwtSigningException("JWT doesn't have a payload")
                authenticator.failAuthentication(seq, throwable)
            }
        }

        /**
         * Updates the logger only if one exists. It always stores the values on the authenticator,
         * so storeAuthTokenResponse persists them.
         */
        fun setLogProxy(
            authenticator: Authenticator,
            logProxyUrl: String, logProxyAuthToken: String
        ) {
            Logger.ujetLogger?.let {
                it.proxyUrl = logProxyUrl
                it.proxyAuthToken = logProxyAuthToken
                it.updateProxy()
            }
            authenticator.logProxyUrl = logProxyUrl
            authenticator.logProxyAuthToken = logProxyAuthToken
        }

    }

}
