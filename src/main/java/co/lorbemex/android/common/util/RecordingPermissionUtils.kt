package co.lorbemex.android.common.util

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import co.lorbemex.android.R

/**
 * Keeps, across the permission dialog, the call the user asked for (menu id and voicemail
 * reason) and whether they let the call be recorded.
 */
object RecordingPermissionUtils {

    private const val PREF_NAME = "co.lorbemex.android.preferences.recording"
    private const val KEY_MENU_ID = "menu_id"
    private const val KEY_VOICE_MAIL_REASON = "voice_mail_reason"
    private const val KEY_RECORDING_STATE = "recording_state"
    private const val RECORDING_PERMISSION_NOT_ASKED = "recording_permission_not_asked"
    private const val INCOMING_CALL_NOTIFICATION_ID = 100013

    /**
     * The preferences holding `menu_id` (an Int) and `voice_mail_reason` (a String).
     */
    @JvmStatic
    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Saves the call to start once the user has answered: the menu and the voicemail (or other)
     * reason, `null` for a plain call.
     */
    @JvmStatic
    fun saveRecordingRequest(menuId: Int, reason: String?, context: Context) {
        getPreferences(context).edit()
            .putInt(KEY_MENU_ID, menuId)
            .putString(KEY_VOICE_MAIL_REASON, reason)
            .apply()
    }

    /**
     * Saves the user's answer: "recording_permission_granted", "recording_permission_denied" or
     * "recording_permission_not_asked".
     */
    @JvmStatic
    fun saveRecordingState(state: String, context: Context) {
        getPreferences(context).edit().putString(KEY_RECORDING_STATE, state).apply()
    }

    /**
     * @return the answer saved by [saveRecordingState], "recording_permission_not_asked" before
     * any.
     */
    @JvmStatic
    fun loadRecordingStatus(context: Context): String =
        getPreferences(context).getString(KEY_RECORDING_STATE, null) ?: RECORDING_PERMISSION_NOT_ASKED

    /**
     * Before an answered call starts: without the microphone permission the user is told so (a
     * toast, as only the application context is at hand).
     */
    @JvmStatic
    fun checkWithSnackbar(context: Context) {
        if (!PermissionUtil.hasAudioPermissions(context)) {
            Toast.makeText(
                context,
                R.string.ujet_error_ujet_audio_permission_denied_android,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Drops the saved answer, so the user is asked again about recording for the next call.
     */
    @JvmStatic
    fun requestRecordingPermission(context: Context) {
        saveRecordingState(RECORDING_PERMISSION_NOT_ASKED, context)
    }

    /**
     * Removes the incoming call notification (id 100013) if it is still shown.
     */
    @JvmStatic
    fun clearUjetNotification(context: Context) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
            ?.cancel(INCOMING_CALL_NOTIFICATION_ID)
    }
}
