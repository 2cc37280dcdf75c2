package co.lorbemex.android.common.util

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.webkit.WebViewCompat
import co.lorbemex.android.R

/**
 * Checks whether the system WebView, which the SDK's screens need, can be used.
 */
object WebViewUtil {

    /**
     * Whether [isWebViewDisabled] has checked since the last reset; the result is kept until then.
     */
    @JvmStatic
    var initialized = false

    private var disabled = false

    /**
     * @return `true` when no WebView package is installed and enabled on the device.
     */
    @JvmStatic
    fun isWebViewDisabled(context: Context): Boolean {
        if (!initialized) {
            disabled = try {
                WebViewCompat.getCurrentWebViewPackage(context) == null
            } catch (e: RuntimeException) {
                true
            }
            initialized = true
        }
        return disabled
    }

    /**
     * Tells the user that the WebView is unavailable and closes the SDK.
     */
    @JvmStatic
    fun handleWebViewDisabled(context: Context) {
        Toast.makeText(context, R.string.ujet_error_web_view_message, Toast.LENGTH_LONG).show()
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("co.lorbemex.broadcast.close_sdk"))
    }
}
