package co.lorbemex.android.clean.presentation.general

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.lorbemex.android.UjetErrorCallback
import co.lorbemex.android.UjetErrorCode
import co.lorbemex.android.UjetErrorListener
import co.lorbemex.android.UjetStatus
import co.lorbemex.android.clean.data.company.source.CompanyLocalDataSource
import co.lorbemex.android.internal.UjetInternal
import co.lorbemex.android.libs.logger.Logger

/**
 * The main Ujet error handler that follows rule as:
 *
 * - [UjetErrorListener] is asked first and can mark an error as handled
 * - [UjetErrorCallback] is notified only when the listener did not handle the error
 */
open class UjetErrorHandler(
    private val callback: UjetErrorCallback?,
    private val listener: UjetErrorListener?,
    context: Context,
    private val localDataSource: CompanyLocalDataSource
) {
    /**
     * Keeps the application context rather than the one passed in; it is only used to get the
     * LocalBroadcastManager.
     */
    private val context: Context = context.applicationContext

    fun handleError(errorCode: Int) {
        // Errors are only handled while the SDK status is None
        if (UjetInternal.status != UjetStatus.None) {
            return
        }
        var handled = false
        // A listener or callback the host sets after this handler was built is read now
        val listener = listener ?: UjetInternal.ujetErrorListener
        val callback = callback ?: UjetInternal.ujetErrorCallback

        if (listener != null) {
            handled = listener.onError(errorCode)
            Logger.d("UjetErrorListener is called %s Handled %s", UjetErrorCode.getErrorString(errorCode), handled)
        }

        // The callback runs only when there is no listener or the listener returned false. Once it
        // runs, the error counts as handled.
        if (callback != null && handled.not()) {
            callback.onError(errorCode)
            handled = true
            Logger.d("UjetErrorCallback is called %s", UjetErrorCode.getErrorString(errorCode))
        }

        // Neither handler took the error. Known codes make the local data source handle it and
        // finish the SDK; unknown codes are only logged.
        if (handled.not()) {
            if (UjetErrorCode.hasErrorCode(errorCode)) {
                localDataSource.handleErrorAndFinishSdk(HandleErrorCallback(this))
            }
            Logger.d("Not error handled %s", UjetErrorCode.getErrorString(errorCode))
        }

        // The close broadcast goes out for every error that passes the status check, whether or
        // not it was handled.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("co.lorbemex.broadcast.close_sdk"))
    }

}
