package co.lorbemex.android.common.util

import android.content.Context
import co.lorbemex.android.UjetResponseCallback
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.internal.Configuration

/**
 * Ends the session the host app asked to disconnect, and forgets the user's data.
 */
object SessionManagerUtil {

    /**
     * Told once the communication the host app asked to end (Ujet.disconnect) has ended.
     */
    @JvmStatic
    var responseCallback: UjetResponseCallback? = null

    /**
     * The session's shared state (the waiting disconnect callback), reset when a new UjetActivity
     * starts and when the in-app IVR call service goes away.
     */
    @JvmStatic
    var sessionInstance: UjetResponseCallback?
        get() = responseCallback
        set(value) {
            responseCallback = value
        }

    /**
     * The session has ended: the waiting disconnect callback, if any, is told once.
     */
    @JvmStatic
    fun clearSession() {
        val callback = responseCallback
        responseCallback = null
        callback?.onFinished()
    }

    /**
     * Forgets the data kept about the user: the session data, the language they chose, the phone
     * number and the end user of the SDK's storage.
     */
    @JvmStatic
    fun clearUserData(context: Context) {
        val localRepository = LocalRepository.getInstance(context, Configuration.getInstance())
        localRepository.clearSessionData()
        localRepository.setUserPreferredLanguage(null)
        for (name in USER_DATA_PREFERENCES) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().apply()
        }
    }

    private val USER_DATA_PREFERENCES = listOf(
        "co.lorbemex.android.data.end_user",
        "co.lorbemex.android.data.device",
        "co.lorbemex.android.data.in_app_ivr",
        "co.lorbemex.android.preferences.psa.config",
        "co.lorbemex.android.preferences.recording"
    )
}
