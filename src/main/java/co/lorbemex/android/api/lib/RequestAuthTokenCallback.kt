/*
 * Handles the HTTP reply to auth/token. A transport failure or an unreadable body fails the round
 * at once. A readable body is handled on the main looper by handleAuthResponse, which stores the
 * token and reports success, retries once without the IVR nonce, or fails with an exception chosen
 * from the server message.
 */
package co.lorbemex.android.api.lib

import co.lorbemex.android.api.lib.exception.AuthorizationException
import co.lorbemex.android.api.lib.exception.JwtSigningException
import co.lorbemex.android.api.response.MessageResponse
import co.lorbemex.android.clean.data.auth.AuthTokenResponse
import co.lorbemex.android.clean.domain.enduser.usecase.SaveEndUser
import co.lorbemex.android.clean.entity.enduser.EndUser
import co.lorbemex.android.commons.util.IOUtil
import co.lorbemex.android.commons.util.MainLooper
import co.lorbemex.android.libs.logger.Logger
import java.io.IOException

internal class RequestAuthTokenCallback(
    private val authenticator: Authenticator,
    private val seq: Int,
    private val endUser: EndUser,
    private val requestToken: String,
    private val phoneNumber: String?
) : HttpCallback {

    override fun onFailure(httpRequest: HttpRequest, exception: IOException) {
        this.authenticator.failAuthentication(this.seq, exception)
        Logger.info(exception, "Failed to authenticate")
    }

    override fun onResponse(httpRequest: HttpRequest, response: HttpResponse) {
        val responseCode = response.statusCode
        // An unreadable body fails authentication for this seq.
        val responseBody = IOUtil.readString(response.inputStream) ?: run {
            this.authenticator.failAuthentication(this.seq, IOException("Unreadable response body"))
            Logger.info("Failed to authenticate")
            return
        }

        MainLooper.post {
            handleAuthResponse(this.authenticator, this.seq, responseCode,
                responseBody, this.endUser, this.requestToken, this.phoneNumber)
        }
    }

    companion object {

        private fun handleAuthResponse(
            authenticator: Authenticator, seq: Int, responseCode: Int,
            responseBody: String, endUser: EndUser,
            requestToken: String, phoneNumber: String?
        ) {
            // Stale rounds are dropped before any state changes, as at every stage.
            synchronized(authenticator) {
                if (seq < authenticator.requestSeq) {
                    return
                }
            }

            val authValid: Boolean
            // Codes below 400 count as success only if storeAuthTokenResponse accepts the body.
            // For error codes, remote logging is turned off and the server message is kept, with
            // "unknown reason" when it is absent.
            val errorMessage: String? = if (responseCode < 400) {
                val authTokenResponse = authenticator.serializer.deserialize(
                    responseBody, AuthTokenResponse::class.java
                )
                authValid = authenticator.storeAuthTokenResponse(authTokenResponse)
                null
            } else {
                Logger.ujetLogger?.enabled = false
                val errorResponse = authenticator.serializer.deserialize(
                    responseBody, MessageResponse::class.java
                )
                val message = errorResponse?.message ?: "unknown reason"
                Logger.warn("Failed to authenticate by %s", message)
                authValid = false
                message
            }
            val authToken = authenticator.authToken
            // Both checks are needed, because authToken may still hold an older token when this
            // response was rejected.
            if (authValid && authToken != null) {
                // Saves the end user again, now with the id the server put in the token, or 0 if
                // it has none.
                val endUserId = authToken.payload?.endUserId ?: 0
                val newEndUser = EndUser(
                    endUserId,
                    endUser.name,
                    endUser.email,
                    endUser.phone,
                    endUser.inboxId
                )
                authenticator.useCaseHandler.execute(
                    authenticator.saveEndUser,
                    SaveEndUser.RequestValues(newEndUser)
                )
                authenticator.applyAuthToken(seq, authToken)
                Logger.info("Authenticated")
            } else if (!authenticator.nonce.isNullOrEmpty()) {
                authenticator.callId = 0
                authenticator.nonce = null

                authenticator.requestAuthToken(seq, requestToken, endUser, phoneNumber)
                Logger.info("Failed to authenticate may be caused by InAppIvr nonce expiration")
            } else {
                // Example: a 401 whose message contains "token is invalid" gives a
                // JwtSigningException. Any other message, or a valid-looking 2xx body that
                // storeAuthTokenResponse rejected (errorMessage null), gives an
                // AuthorizationException.
                if (errorMessage != null && errorMessage.contains("token is invalid")) {
                    val throwable = JwtSigningException(errorMessage)
                    authenticator.failAuthentication(seq, throwable)
                } else {
                    val throwable = AuthorizationException(errorMessage)
                    authenticator.failAuthentication(seq, throwable)
                }
            }
        }
    }
}
