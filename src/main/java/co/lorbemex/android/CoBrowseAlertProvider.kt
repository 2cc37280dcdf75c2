package co.lorbemex.android

import android.content.Context
import androidx.fragment.app.DialogFragment

/**
 * Lets the enclosing application provide its own CoBrowsing consent dialogs.
 *
 * Each function can be overridden to provide the dialog for the corresponding scenario.
 */
abstract class CoBrowseAlertProvider {
    /**
     * Override this function to provide the CoBrowsing full device screen share permission dialog
     * @param context An Android Context which can be used to provide the dialog.
     * @param dialogInstance Once the dialog has been created, it should be sent via a synchronous callback in this instance variable.
     * @param consentStatus When the dialog has been completed, the consent response outcome should be set or sent via a synchronous callback in this instance variable.
     */
    public open fun showCoBrowseSessionFullDeviceRequestDialog(context: Context, dialogInstance: (DialogFragment) -> Unit, consentStatus: (Boolean) -> Unit) {
    }

    /**
     * Override this function to provide the CoBrowsing remote control permission dialog
     * @param context An Android Context which can be used to provide the dialog.
     * @param dialogInstance Once the dialog has been created, it should be sent via a synchronous callback in this instance variable.
     * @param consentStatus When the dialog has been completed, the response outcome should be set or sent via a synchronous callback in this instance variable.
     */
    public open fun showCoBrowseSessionRemoteControlRequestDialog(context: Context, dialogInstance: (DialogFragment) -> Unit, consentStatus: (Boolean) -> Unit) {
    }

    /**
     * Override this function to provide the CoBrowsing session activation permission dialog
     * @param context An Android Context which can be used to provide the dialog.
     * @param dialogInstance Once the dialog has been created, it should be sent via a synchronous callback in this instance variable.
     * @param consentStatus When the dialog has been completed, the response outcome should be set or sent via a synchronous callback in this instance variable.
     */
    public open fun showCoBrowseSessionActivationRequestDialog(context: Context, dialogInstance: (DialogFragment) -> Unit, consentStatus: (Boolean) -> Unit) {
    }

    /**
     * Override this function to provide the CoBrowsing confirmation dialog
     * @param context An Android Context which can be used to provide the dialog.
     * @param dialogInstance Once the dialog has been created, it should be sent via a synchronous callback in this instance variable.
     * @param consentStatus When the dialog has been completed, the response outcome should be set or sent via a synchronous callback in this instance variable.
     */
    public open fun showCoBrowseConfirmationDialog(context: Context, dialogInstance: (DialogFragment) -> Unit, consentStatus: (Boolean) -> Unit) {
    }

    /**
     * Override this function to provide the CoBrowsing disconnection dialog that asks the user for permission to disconnect an active cobrowsing session
     * @param context An Android Context which can be used to provide the dialog.
     * @param dialogInstance Once the dialog has been created, it should be sent via a synchronous callback in this instance variable.
     * @param consentStatus When the dialog has been completed, the response outcome should be set or sent via a synchronous callback in this instance variable.
     */
    public open fun showStopCoBrowseConfirmationDialog(context: Context, dialogInstance: (DialogFragment) -> Unit, consentStatus: (Boolean) -> Unit) {
    }
}
