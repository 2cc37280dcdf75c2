package co.lorbemex.android.common.util

import android.content.Context
import co.lorbemex.android.UjetResponseCallback
import co.lorbemex.android.clean.data.company.CompanyRepositoryImpl
import co.lorbemex.android.clean.data.menu.MenuRepositoryImpl
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection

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
     * The session's shared state, reset when a new UjetActivity starts and when the in-app IVR call
     * service goes away. A waiting disconnect callback is kept apart, in [responseCallback].
     */
    @JvmStatic
    var sessionInstance: Any? = null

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
     * number, the end user and the sign-in of the SDK's storage, and the company and menus loaded
     * for them, so the next start signs in again and loads them anew.
     */
    @JvmStatic
    fun clearUserData(context: Context) {
        val localRepository = LocalRepository.getInstance(context, Configuration.getInstance())
        localRepository.clearSessionData()
        localRepository.setUserPreferredLanguage(null)
        localRepository.setCompany(null)
        Injection.provideAuthenticator(context).invalidateAuthToken()
        for (name in USER_DATA_PREFERENCES) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().apply()
        }
        CompanyRepositoryImpl.instanceRef = null
        MenuRepositoryImpl.instanceRef = null
    }

    private val USER_DATA_PREFERENCES = listOf(
        "co.lorbemex.android.data.end_user",
        "co.lorbemex.android.data.device",
        "co.lorbemex.android.data.in_app_ivr",
        "co.lorbemex.android.preferences.psa.config",
        "co.lorbemex.android.preferences.recording",
        "co.lorbemex.android.data.auth",
        "co.lorbemex.android.data.company",
        "co.lorbemex.android.data.menu"
    )
}
