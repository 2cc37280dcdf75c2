package co.lorbemex.android.common.util

import android.content.Context
import android.content.SharedPreferences
import co.lorbemex.android.smartaction.data.SmartActionType

/**
 * Keeps the set-up of the pre-session smart action (PSA) screen: the channel and menu it was
 * opened for and where its results go, so the screen can be rebuilt without its arguments.
 */
object PsaUtil {

    private const val PREF_NAME = "co.lorbemex.android.preferences.psa.config"
    private const val KEY_CHANNEL = "channel_selected"
    private const val KEY_MENU_ID = "menu_id"
    private const val KEY_VOICE_MAIL_REASON = "voice_mail_reason"
    private const val KEY_DEFLECTION_TYPE = "deflection_type"
    private const val KEY_EMAIL = "email"
    private const val KEY_EMAIL_SUBJECT = "email_subject"
    private const val KEY_SKIP_ENABLED = "skip_enabled"
    private const val KEY_SMART_ACTION_TYPES = "smart_action_types"

    @JvmStatic
    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    @JvmStatic
    fun saveConfig(
        context: Context,
        channel: String,
        menuId: Int,
        voiceMailReason: String?,
        deflectionType: String?,
        email: String?,
        emailSubject: String?,
        skipEnabled: Boolean,
        smartActionTypes: Set<String>
    ) {
        getPreferences(context).edit()
            .putString(KEY_CHANNEL, channel)
            .putInt(KEY_MENU_ID, menuId)
            .putString(KEY_VOICE_MAIL_REASON, voiceMailReason)
            .putString(KEY_DEFLECTION_TYPE, deflectionType)
            .putString(KEY_EMAIL, email)
            .putString(KEY_EMAIL_SUBJECT, emailSubject)
            .putBoolean(KEY_SKIP_ENABLED, skipEnabled)
            .putStringSet(KEY_SMART_ACTION_TYPES, smartActionTypes)
            .apply()
    }

    /**
     * The smart actions saved by [saveConfig]; names that are no [SmartActionType] are skipped.
     */
    @JvmStatic
    fun getSmartActionTypes(context: Context): ArrayList<SmartActionType> {
        val names = getPreferences(context).getStringSet(KEY_SMART_ACTION_TYPES, null) ?: return arrayListOf()
        return names.mapNotNullTo(ArrayList()) { name -> SmartActionType.values().firstOrNull { it.name == name } }
    }

    @JvmStatic
    fun getPsaEmail(context: Context): String? = getPreferences(context).getString(KEY_EMAIL, null)

    /**
     * The subject of the email the PSA results are sent by.
     */
    @JvmStatic
    fun getPsaTitle(context: Context): String? = getPreferences(context).getString(KEY_EMAIL_SUBJECT, null)

    @JvmStatic
    fun getPsaDeflectionType(context: Context): String? =
        getPreferences(context).getString(KEY_DEFLECTION_TYPE, null)

    /**
     * Forgets the PSA set-up once the PSA ends.
     */
    @JvmStatic
    fun clearConfig(context: Context) {
        getPreferences(context).edit().clear().apply()
    }
}
