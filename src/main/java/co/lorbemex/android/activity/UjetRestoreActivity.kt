/*
 * Relaunches part of the SDK after an error. startRestore packs a type code, an optional message
 * and an optional throwable into a new-task intent. onStart shows an error toast and reports the
 * throwable when both extras are present. It then switches on the type to restart the call, chat
 * or in-app IVR screen, stop the three services, start nothing for the host app, or open the entry
 * screen. Every path ends by finishing this activity.
 */
package co.lorbemex.android.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import co.lorbemex.android.R
import co.lorbemex.android.app.call.inappivr.incall.UjetInAppIvrActivity
import co.lorbemex.android.app.call.incall.UjetCallActivity
import co.lorbemex.android.app.chat.UjetChatActivity
import co.lorbemex.android.internal.UjetInternal
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.service.UjetCallService
import co.lorbemex.android.service.UjetChatService
import co.lorbemex.android.service.UjetInAppIvrCallService

internal class UjetRestoreActivity : Activity() {

  override fun onStart() {
    super.onStart()

    val intent = intent
    // With no intent there is no type to read, so the entry screen is opened as the fallback.
    if (intent == null) {
      Logger.warn("No intent in UjetRestoreActivity")

      UjetInternal.startUjetActivity()
      finish()
      return
    }

    // The toast is shown on every restore that has an intent, whatever its type.
    Toast.makeText(this, R.string.ujet_error_call_unknown, Toast.LENGTH_LONG).show()

    val message = intent.getStringExtra(KEY_RESTORE_MESSAGE)
    val throwable = intent.getSerializableExtra(KEY_RESTORE_THROWABLE) as Throwable?
    if (message != null && throwable != null) {
      Logger.report(throwable, message)

      Logger.ujetLogger?.flush()
    }

    // A missing type reads as 0, which matches no constant, so it lands in the else branch; for
    // example, startRestore called with type 0 opens the entry screen.
    when (intent.getIntExtra(KEY_RESTORE_TYPE, 0)) {
      TYPE_CALL -> {
        Logger.debug("Restore the call")

        UjetCallActivity.startCall(this)
      }
      TYPE_CHAT -> {
        Logger.debug("Restore the chat")

        UjetChatActivity.startChat(this)
      }
      TYPE_IVR -> {
        Logger.debug("Restore the in-app ivr")

        UjetInAppIvrActivity.startInAppIvrCall(this)
      }
      // Only logs, so the activity finishes without starting any SDK screen.
      TYPE_HOSTAPP -> Logger.debug("Restore the host app")
      TYPE_KILL_SERVICES -> {
        Logger.debug("Restore the host app after stop all services")

        killService(UjetCallService::class.java)
        killService(UjetChatService::class.java)
        killService(UjetInAppIvrCallService::class.java)
      }
      else -> {
        Logger.debug("Restore the entry")

        UjetInternal.startUjetActivity()
      }
    }

    // Reached by every branch except the null-intent path, which finishes on its own.
    finish()
  }

  private fun killService(clazz: Class<*>) {
    Logger.debug("Kill the service " + clazz.simpleName)

    // Any exception from stopService is caught, so a failure on one service does not keep the next
    // ones from being stopped.
    try {
      stopService(Intent(this, clazz))
    } catch (e: Exception) {
    }
  }

  companion object {

    const val KEY_RESTORE_TYPE = "restore_type"
    const val KEY_RESTORE_MESSAGE = "restore_message"
    const val KEY_RESTORE_THROWABLE = "restore_throwable"

    const val TYPE_CALL = 1
    const val TYPE_CHAT = 2
    const val TYPE_IVR = 3
    const val TYPE_HOSTAPP = 4
    const val TYPE_KILL_SERVICES = 5

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. The throwable travels as
     * a Serializable extra, and a null message or throwable means onStart skips the report.
     */
    internal fun startRestore(context: Context, message: String?, throwable: Throwable?, type: Int) {
      val restore = Intent(context, UjetRestoreActivity::class.java)
      restore.putExtra(KEY_RESTORE_TYPE, type)
      restore.putExtra(KEY_RESTORE_MESSAGE, message)
      restore.putExtra(KEY_RESTORE_THROWABLE, throwable)
      restore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(restore)
    }
  }
}
