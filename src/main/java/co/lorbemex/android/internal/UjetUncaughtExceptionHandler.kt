package co.lorbemex.android.internal

import android.app.Application
import android.os.Process

import co.lorbemex.android.activity.UjetRestoreActivity
import co.lorbemex.android.common.util.ServiceUtil
import co.lorbemex.android.service.UjetCallService
import co.lorbemex.android.service.UjetChatService
import co.lorbemex.android.service.UjetInAppIvrCallService

import kotlin.system.exitProcess

/**
 * Crash handler for the SDK. A crash whose stack passes through SDK code ends the process and
 * opens UjetRestoreActivity, which reports the crash and brings back the running chat, call or
 * in-app IVR call (or the entry screen). Any other crash goes to the handler installed before.
 */
internal class UjetUncaughtExceptionHandler(
    private val application: Application,
    val oldHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        if (!isSdkCrash(throwable)) {
            oldHandler?.uncaughtException(thread, throwable)
            return
        }

        val type = when {
            ServiceUtil.isServiceRunning(application, UjetChatService::class.java) ->
                UjetRestoreActivity.TYPE_CHAT
            ServiceUtil.isServiceRunning(application, UjetCallService::class.java) ->
                UjetRestoreActivity.TYPE_CALL
            ServiceUtil.isServiceRunning(application, UjetInAppIvrCallService::class.java) ->
                UjetRestoreActivity.TYPE_IVR
            UjetInternal.isAnyUjetActivityRunning() -> 0
            else -> UjetRestoreActivity.TYPE_HOSTAPP
        }

        try {
            UjetRestoreActivity.startRestore(
                application,
                "Uncaught exception in thread ${thread.name}",
                throwable,
                type
            )
        } catch (e: Exception) {
            oldHandler?.uncaughtException(thread, throwable)
            return
        }

        Process.killProcess(Process.myPid())
        exitProcess(EXIT_CODE)
    }

    private fun isSdkCrash(throwable: Throwable): Boolean {
        var cause: Throwable? = throwable
        while (cause != null) {
            if (cause.stackTrace.any { it.className.startsWith(SDK_PACKAGE) }) {
                return true
            }
            cause = cause.cause.takeIf { it !== cause }
        }
        return false
    }

    companion object {
        private const val SDK_PACKAGE = "co.lorbemex.android."
        private const val EXIT_CODE = 10
    }
}
