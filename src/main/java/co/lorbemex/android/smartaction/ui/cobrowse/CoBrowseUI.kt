/*
 * Drives the co-browse interface around a host fragment: it restyles the co-browse button or chat
 * menu row for the start or end state, tints the status bar, and asks the user about session,
 * full-device and remote-control requests. Each public request method checks that the fragment is
 * added and posts work to the main looper. A private companion function then either hands the
 * prompt to a custom alert provider, when that provider's own class declares the matching method,
 * or shows a built-in alert through the fragment's child fragment manager. Answers from either
 * path become calls on the lazily built coBrowseHandler, which is given this object, the
 * repository and the API manager.
 */
package co.lorbemex.android.smartaction.ui.cobrowse

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.CoBrowseAlertProvider
import co.lorbemex.android.R
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.app.common.BasicAlertDialogFragment
import co.lorbemex.android.app.common.UjetAlertActionResult
import co.lorbemex.android.app.common.showUniqueNow
import co.lorbemex.android.commons.util.MainLooper
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.constant.CommunicationType
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.internal.UjetInternal
import co.lorbemex.android.ui.UiResourceIds
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.StyleUtil
import com.google.android.material.button.MaterialButton

/**
 * The activity supplies the window and is passed to providers and the handler; the fragment's
 * child fragment manager and lifecycle own every built-in dialog and its result listener.
 */
class CoBrowseUI(
    val activity: FragmentActivity,
    val localRepository: LocalRepository,
    val apiManager: ApiManager,
    val fragment: Fragment
) {

    /**
     * Application context, created on first use, so the strings, colors and styles resolved here
     * do not hold on to the activity.
     */
    private val context: Context by lazy { activity.applicationContext }
    /**
     * Created once on first access and shared by every grant, stop and finish path below; it
     * receives this object so it can call back into the UI.
     */
    val coBrowseHandler by lazy { CoBrowseHandler(this, localRepository, apiManager) }
    /**
     * Read once when this object is built, so a provider assigned later is not seen by this
     * instance; null means every prompt uses the built-in alert.
     */
    private val alertProvider: CoBrowseAlertProvider? = UjetInternal.cobrowseAlertProvider

    /**
     * Enables the view and colors the status bar before checking the view type, so the status bar
     * follows isConfirmToEndCoBrowse even when the view is null or of another type. IncomingCall
     * expects a MaterialButton and Chat a LinearLayout holding cobrowse_icon and cobrowse_text;
     * any other communication type only gets the status bar change.
     */
    fun styleCoBrowseView(
        communicationType: CommunicationType,
        view: View?,
        isConfirmToEndCoBrowse: Boolean
    ) {
        setViewEnabled(communicationType, view, true)
        updateStatusBarColor(isConfirmToEndCoBrowse)
        when (communicationType) {
            CommunicationType.IncomingCall -> {
                (view as? MaterialButton)?.apply {
                    // True means a session is running and the button offers to end it with the
                    // danger style; false offers to start one with the secondary style.
                    if (isConfirmToEndCoBrowse) {
                        setIconResource(UiResourceIds.drawable.ujet_ic_cobrowse_active_call)
                        UjetViewStyler.styleDangerButton(Injection.provideUjetStyle(context), this)
                        setText(R.string.ujet_cobrowse_session_end_button_title)
                    } else {
                        setIconResource(UiResourceIds.drawable.ujet_ic_cobrowse_chat)
                        UjetViewStyler.styleSecondaryButton(Injection.provideUjetStyle(context), this)
                        setText(R.string.ujet_cobrowse_session_initiate_button_title)
                    }
                } ?: return
            }
            CommunicationType.Chat -> {
                (view as? LinearLayout)?.apply {
                    // The icon may be absent from the layout, so it is typed nullable and its
                    // styling is skipped when missing.
                    val image: ImageView? = findViewById(R.id.cobrowse_icon)
                    val title: TextView = findViewById(R.id.cobrowse_text)
                    if (isConfirmToEndCoBrowse) {
                        image?.apply {
                            setImageResource(R.drawable.ujet_ic_cobrowse)
                            // The end state tints the icon with the danger color; the start branch
                            // clears the tint again so a reused row does not keep it.
                            imageTintList = ColorStateList.valueOf(
                                ContextCompat.getColor(
                                    context,
                                    UiResourceIds.color.ujet_danger
                                )
                            )
                        }
                        title.text = title.context.getString(R.string.ujet_cobrowse_session_end_alert_title)
                        title.setTextColor(ContextCompat.getColor(title.context, UiResourceIds.color.ujet_danger))
                        // The content description follows the visible title so accessibility
                        // services read the current action.
                        contentDescription = context.getString(R.string.ujet_cobrowse_session_end_alert_title)
                    } else {
                        // Any missing level of the style chain yields a null icon name for the
                        // lookup below.
                        val chatActionsMenuStyle = Configuration.getInstance().stylesOptions?.chatStyles?.chatActionsMenuStyle
                        val cobrowseDrawableResourceId = StyleUtil.getDrawableResIdByName(context, chatActionsMenuStyle?.cobrowseIcon?.icon)
                        // A lookup result of 0 means no drawable was resolved, so the default
                        // co-browse drawable is used instead.
                        val resId = if (cobrowseDrawableResourceId != 0) cobrowseDrawableResourceId else R.drawable.ujet_ic_cobrowse
                        image?.apply {
                            setImageResource(resId)
                            // Cleared so the custom or default icon shows its own colors rather
                            // than the danger tint left from the end state.
                            imageTintList = null
                        }
                        title.text = title.context.getString(R.string.ujet_cobrowse_session_initiate_button_title)
                        UjetViewStyler.stylePrimaryText(Injection.provideUjetStyle(title.context), title)
                        contentDescription = context.getString(R.string.ujet_cobrowse_session_initiate_button_title)
                    }
                } ?: return
            }
            else -> {}
        }
    }

    /**
     * Does nothing when the configuration hides the status bar. Otherwise the window's status bar
     * takes the style's danger color while a session can be ended and its primary color otherwise;
     * the style values are assigned directly as color values.
     */
    fun updateStatusBarColor(isConfirmToEndCoBrowse: Boolean) {
        if (!Configuration.getInstance().hideStatusBar) {
            val ujetStyle = Injection.provideUjetStyle(context)
            activity.window?.apply {
                val colorRes = if (isConfirmToEndCoBrowse) {
                    ujetStyle.colorDanger
                } else {
                    ujetStyle.colorPrimary
                }
                statusBarColor = colorRes
            }
        }
    }

    /**
     * Private helpers live here and take the CoBrowseUI explicitly; they are reached through the
     * public methods at the end of the class.
     */
    companion object {
        /**
         * One tag per kind of prompt; showUniqueNow registers both built-in and provider dialogs
         * under them, and the agent-initiated prompt uses FRAGMENT_REQUEST_COBROWSE.
         */
        private const val TAG_CONFIRM_CO_BROWSE_REQUEST = "TAG_CONFIRM_CO_BROWSE_REQUEST"
        private const val TAG_CO_BROWSE_ACTIVATION_REQUEST = "TAG_CO_BROWSE_ACTIVATION_REQUEST"
        private const val TAG_CO_BROWSE_FULL_DEVICE_REQUEST = "TAG_CO_BROWSE_FULL_DEVICE_REQUEST"
        private const val TAG_CO_BROWSE_REMOTE_CONTROL_REQUEST = "TAG_CO_BROWSE_REMOTE_CONTROL_REQUEST"
        private const val TAG_STOP_CO_BROWSE = "TAG_STOP_CO_BROWSE"
        private const val FRAGMENT_REQUEST_COBROWSE = "FRAGMENT_REQUEST_COBROWSE"

        /**
         * The when yields the view cast to the type expected for the communication type, or
         * returns early when the cast fails or the type is neither IncomingCall nor Chat, so apply
         * only runs on a matching view. For example, Chat with a MaterialButton leaves the button
         * untouched.
         */
        private fun setViewEnabled(
            communicationType: CommunicationType,
            view: View?,
            isEnabled: Boolean
        ) {
            when (communicationType) {
                CommunicationType.IncomingCall -> {
                    (view as? MaterialButton)
                            ?: return
                }
                CommunicationType.Chat -> {
                    (view as? LinearLayout)
                            ?: return
                }
                else -> return
            }.apply { this.isEnabled = isEnabled }
        }

        /**
         * Static for Java callers; it clears isEnabled under the same type rules as the enabling
         * step in styleCoBrowseView.
         */
        @JvmStatic
        fun disableView(communicationType: CommunicationType, view: View?) =
            setViewEnabled(communicationType, view, false)

        /**
         * Passes a dialog built by the alert provider to showUniqueNow on the host fragment's
         * child fragment manager under the confirmation tag, so it is tracked like the built-in
         * alert; the next five helpers do the same with their own tags.
         */
        private fun dismissConfirmationDialog(
            ui: CoBrowseUI,
            coBrowseSessionInitiateDialog: DialogFragment
        ) {
            coBrowseSessionInitiateDialog.showUniqueNow(
                ui.fragment.childFragmentManager,
                TAG_CONFIRM_CO_BROWSE_REQUEST
            )
        }

        private fun dismissActivationDialog(
            ui: CoBrowseUI,
            coBrowseSessionAlert: DialogFragment
        ) {
            coBrowseSessionAlert.showUniqueNow(
                ui.fragment.childFragmentManager,
                TAG_CO_BROWSE_ACTIVATION_REQUEST
            )
        }

        private fun dismissFullDeviceDialog(
            ui: CoBrowseUI,
            coBrowseSessionScreenShareAlert: DialogFragment
        ) {
            coBrowseSessionScreenShareAlert.showUniqueNow(
                ui.fragment.childFragmentManager,
                TAG_CO_BROWSE_FULL_DEVICE_REQUEST
            )
        }

        private fun dismissRemoteControlDialog(
            ui: CoBrowseUI,
            coBrowseSessionRemoteAccessAlert: DialogFragment
        ) {
            coBrowseSessionRemoteAccessAlert.showUniqueNow(
                ui.fragment.childFragmentManager,
                TAG_CO_BROWSE_REMOTE_CONTROL_REQUEST
            )
        }

        private fun dismissStopDialog(
            ui: CoBrowseUI,
            coBrowseSessionEndAlert: DialogFragment
        ) {
            coBrowseSessionEndAlert.showUniqueNow(
                ui.fragment.childFragmentManager,
                TAG_STOP_CO_BROWSE
            )
        }

        /**
         * Used for the agent-initiated prompt, under FRAGMENT_REQUEST_COBROWSE rather than the
         * activation tag.
         */
        private fun dismissAgentDialog(
            ui: CoBrowseUI,
            dialogSessionAlert: DialogFragment
        ) {
            dialogSessionAlert.showUniqueNow(
                ui.fragment.childFragmentManager,
                FRAGMENT_REQUEST_COBROWSE
            )
        }

        /**
         * This and the next two helpers forward the answer unchanged, so a denial reaches the
         * handler as false.
         */
        private fun grantActivateSession(ui: CoBrowseUI, isGranted: Boolean) {
            ui.coBrowseHandler.grantActivateSessionRequest(isGranted)
        }

        private fun grantFullDevice(ui: CoBrowseUI, isGranted: Boolean) {
            ui.coBrowseHandler.grantFullDeviceRequest(isGranted)
        }

        private fun grantRemoteControl(ui: CoBrowseUI, isGranted: Boolean) {
            ui.coBrowseHandler.grantRemoteControlRequest(isGranted)
        }

        /**
         * Only an acceptance reaches the handler, with "end_user" as the second argument where
         * finishSession passes "agent"; a decline or dismissal is dropped here.
         */
        private fun handleSessionRequest(ui: CoBrowseUI, isGranted: Boolean) {
            ui.apply { if (isGranted) coBrowseHandler.handleSessionRequest(activity, "end_user") }
        }

        /**
         * Forwards the provider's answer to finishSession on the instance.
         */
        private fun onSessionEnded(ui: CoBrowseUI, isGranted: Boolean) {
            ui.finishSession(isGranted)
        }

        /**
         * Stops the session only on acceptance; a false answer leaves it running.
         */
        private fun updateEndCoBrowse(ui: CoBrowseUI, isGranted: Boolean) {
            ui.apply { if (isGranted) coBrowseHandler.stopSession() }
        }

        /**
         * A provider that declares showCoBrowseConfirmationDialog gets the activity, a callback
         * that registers its dialog under the confirmation tag, and a callback that takes the
         * answer; otherwise a built-in alert is shown.
         */
        private fun showCoBrowseConfirmation(ui: CoBrowseUI) {
            if (ui.hasProviderMethod("showCoBrowseConfirmationDialog")) {
                ui.alertProvider?.showCoBrowseConfirmationDialog(ui.activity,
                    { dismissConfirmationDialog(ui, it) },
                    { handleSessionRequest(ui, it) }
                )
            } else {
                val confirmationDialog = BasicAlertDialogFragment.newInstance(
                    ui.context.getString(R.string.ujet_cobrowse_session_initiate_alert_title),
                    ui.context.getString(R.string.ujet_cobrowse_session_initiate_alert_message),
                    ui.context.getString(R.string.ujet_cobrowse_session_initiate_alert_button_yes),
                    ui.context.getString(R.string.ujet_cobrowse_session_initiate_alert_button_no),
                    33
                )
                // showUniqueNow hands back a request key; the listener is bound to that key and
                // the fragment's lifecycle and removes itself on the first result, so one answer
                // is handled once and a later dialog under the same tag gets a fresh listener.
                ui.fragment.childFragmentManager.showUniqueNow(confirmationDialog, TAG_CONFIRM_CO_BROWSE_REQUEST
                ) { requestKey ->
                    setFragmentResultListener(requestKey, ui.fragment) { _, result ->
                        clearFragmentResultListener(requestKey)
                        when (BasicAlertDialogFragment.getResult(result)) {
                            UjetAlertActionResult.PRIMARY -> { handleSessionRequest(ui, true) }
                            // Declining and dismissing both pass false, which handleSessionRequest
                            // ignores.
                            UjetAlertActionResult.SECONDARY, UjetAlertActionResult.DISMISS -> {
                                handleSessionRequest(
                                    ui,
                                    false
                                )
                            }
                        }
                    }
                }
            }
        }

        /**
         * Answers an agent's activation request. Unlike the confirmation above, DISMISS here sends
         * neither a grant nor a denial, so the request gets no reply from this path.
         */
        private fun showCoBrowseSessionActivationRequest(ui: CoBrowseUI) {
            if (ui.hasProviderMethod("showCoBrowseSessionActivationRequestDialog")) {
                ui.alertProvider?.showCoBrowseSessionActivationRequestDialog(ui.activity,
                    { dismissActivationDialog(ui, it) },
                    { grantActivateSession(ui, it) }
                )
            } else {
                val activationDialog = BasicAlertDialogFragment.newInstance(
                    ui.context.getString(R.string.ujet_cobrowse_session_request_alert_title),
                    ui.context.getString(R.string.ujet_cobrowse_session_request_alert_message),
                    ui.context.getString(R.string.ujet_cobrowse_session_request_alert_button_allow),
                    ui.context.getString(R.string.ujet_cobrowse_session_request_alert_button_deny),
                    1
                )

                ui.fragment.childFragmentManager.showUniqueNow(activationDialog,
                    TAG_CO_BROWSE_ACTIVATION_REQUEST) { requestKey ->
                    setFragmentResultListener(requestKey, ui.fragment) { _, result ->
                        clearFragmentResultListener(requestKey)

                        when (BasicAlertDialogFragment.getResult(result)) {
                            UjetAlertActionResult.PRIMARY -> { grantActivateSession(ui, true) }
                            UjetAlertActionResult.SECONDARY -> { grantActivateSession(ui, false) }
                            UjetAlertActionResult.DISMISS -> {}
                        }
                    }
                }
            }
        }

        /**
         * Same flow as the activation request, for full-device sharing, with its own provider
         * method, strings and tag.
         */
        private fun showCoBrowseSessionFullDeviceRequest(ui: CoBrowseUI) {
            if (ui.hasProviderMethod("showCoBrowseSessionFullDeviceRequestDialog")) {
                ui.alertProvider?.showCoBrowseSessionFullDeviceRequestDialog(ui.activity,
                    { dismissFullDeviceDialog(ui, it) },
                    { grantFullDevice(ui, it) }
                )
            } else {
                val fullDeviceDialog = BasicAlertDialogFragment.newInstance(
                    ui.context.getString(R.string.ujet_cobrowse_screen_share_request_alert_title),
                    ui.context.getString(R.string.ujet_cobrowse_screen_share_request_alert_message),
                    ui.context.getString(R.string.ujet_cobrowse_screen_share_request_alert_button_allow),
                    ui.context.getString(R.string.ujet_cobrowse_screen_share_request_alert_button_deny),
                    1
                )

                ui.fragment.childFragmentManager.showUniqueNow(fullDeviceDialog,
                    TAG_CO_BROWSE_FULL_DEVICE_REQUEST) { requestKey ->
                    setFragmentResultListener(requestKey, ui.fragment) { _, result ->
                        clearFragmentResultListener(requestKey)

                        when (BasicAlertDialogFragment.getResult(result)) {
                            UjetAlertActionResult.PRIMARY -> { grantFullDevice(ui, true) }
                            UjetAlertActionResult.SECONDARY -> { grantFullDevice(ui, false) }
                            UjetAlertActionResult.DISMISS -> {}
                        }
                    }
                }
            }
        }

        /**
         * Same flow again for remote control; the local name fullDeviceDialog is reused, but the
         * strings and tag are the remote-access ones.
         */
        private fun showCoBrowseSessionRemoteControlRequest(ui: CoBrowseUI) {
            if (ui.hasProviderMethod("showCoBrowseSessionRemoteControlRequestDialog")) {
                ui.alertProvider?.showCoBrowseSessionRemoteControlRequestDialog(ui.activity,
                    { dismissRemoteControlDialog(ui, it) },
                    { grantRemoteControl(ui, it) }
                )
            } else {
                val fullDeviceDialog = BasicAlertDialogFragment.newInstance(
                    ui.context.getString(R.string.ujet_cobrowse_remote_access_request_alert_title),
                    ui.context.getString(R.string.ujet_cobrowse_remote_access_request_alert_message),
                    ui.context.getString(R.string.ujet_cobrowse_remote_access_request_alert_button_allow),
                    ui.context.getString(R.string.ujet_cobrowse_remote_access_request_alert_button_deny),
                    1
                )

                ui.fragment.childFragmentManager.showUniqueNow(fullDeviceDialog,
                    TAG_CO_BROWSE_REMOTE_CONTROL_REQUEST) { requestKey ->
                    setFragmentResultListener(requestKey, ui.fragment) { _, result ->
                        clearFragmentResultListener(requestKey)

                        when (BasicAlertDialogFragment.getResult(result)) {
                            UjetAlertActionResult.PRIMARY -> { grantRemoteControl(ui, true) }
                            UjetAlertActionResult.SECONDARY -> { grantRemoteControl(ui, false) }
                            UjetAlertActionResult.DISMISS -> {}
                        }
                    }
                }
            }
        }

        /**
         * Asks before ending a running session; both the provider callback and the built-in alert
         * end in updateEndCoBrowse, where only an acceptance stops the session.
         */
        private fun showStopCoBrowseConfirmation(ui: CoBrowseUI) {
            if (ui.hasProviderMethod("showStopCoBrowseConfirmationDialog")) {
                ui.alertProvider?.showStopCoBrowseConfirmationDialog(ui.activity,
                    { dismissStopDialog(ui, it) },
                    { updateEndCoBrowse(ui, it) }
                )

            } else {
                val endSessionDialog = BasicAlertDialogFragment.newInstance(
                    ui.context.getString(R.string.ujet_cobrowse_session_end_alert_title),
                    ui.context.getString(R.string.ujet_cobrowse_session_end_alert_message),
                    ui.context.getString(R.string.ujet_cobrowse_session_end_alert_button_yes),
                    ui.context.getString(R.string.ujet_cobrowse_session_end_alert_button_no),
                    33
                )
                ui.fragment.childFragmentManager.showUniqueNow(endSessionDialog, TAG_STOP_CO_BROWSE) { requestKey ->
                    setFragmentResultListener(requestKey, ui.fragment) { _, result ->
                        clearFragmentResultListener(requestKey)
                        when (BasicAlertDialogFragment.getResult(result)) {
                            UjetAlertActionResult.PRIMARY -> {
                                updateEndCoBrowse(ui, true)
                            }
                            // Declining or dismissing both pass false, which leaves the session
                            // running.
                            UjetAlertActionResult.SECONDARY,
                            UjetAlertActionResult.DISMISS -> {
                                updateEndCoBrowse(ui, false)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Reuses the activation provider method and the activation strings, but answers go to
         * finishSession rather than grantActivateSession, and the dialog is registered under
         * FRAGMENT_REQUEST_COBROWSE.
         */
        private fun startAgentInitiatedAction(ui: CoBrowseUI) {
            if (ui.hasProviderMethod("showCoBrowseSessionActivationRequestDialog")) {
                ui.alertProvider?.showCoBrowseSessionActivationRequestDialog(ui.activity,
                    { dismissAgentDialog(ui, it) },
                    { onSessionEnded(ui, it) }
                )
            } else {
                val dialogSessionAlert = BasicAlertDialogFragment.newInstance(
                    ui.context.getString(R.string.ujet_cobrowse_session_request_alert_title),
                    ui.context.getString(R.string.ujet_cobrowse_session_request_alert_message),
                    ui.context.getString(R.string.ujet_cobrowse_session_request_alert_button_allow),
                    ui.context.getString(R.string.ujet_cobrowse_session_request_alert_button_deny),
                    1
                )

                ui.fragment.childFragmentManager.showUniqueNow(dialogSessionAlert,
                    FRAGMENT_REQUEST_COBROWSE) { requestKey ->
                    setFragmentResultListener(requestKey, ui.fragment) { _, result ->
                        clearFragmentResultListener(requestKey)
                        when (BasicAlertDialogFragment.getResult(result)) {
                            UjetAlertActionResult.PRIMARY -> { ui.finishSession(true) }
                            UjetAlertActionResult.SECONDARY -> { ui.finishSession(false) }
                            // Dismissal calls finishSession with neither value, so the handler is
                            // not told.
                            UjetAlertActionResult.DISMISS -> {}
                        }
                    }
                }
            }
        }
    }

    // A custom alert provider is used only if it declares its own implementation of the dialog method.
    fun hasProviderMethod(methodName: String): Boolean {
        // getDeclaredMethod needs this exact signature, Context followed by two Function1
        // parameters, and sees only methods declared on the provider's own class; a null provider
        // reaches the elvis return and gives false.
        val providerClass: Class<*>? = alertProvider?.javaClass
        try {
            providerClass?.getDeclaredMethod(methodName, Context::class.java, Function1::class.java, Function1::class.java)
                ?: return false
            return true
        } catch (e: NoSuchMethodException) {
            // The exception is printed and control falls through to false, so the built-in dialog
            // is used.
            e.printStackTrace()
        }
        return false
    }

    /**
     * Returns before posting when the fragment is not added, because the dialogs need its child
     * fragment manager; the dialog work itself runs from the main looper. The other request
     * methods below follow the same pattern.
     */
    fun requestActivation() {
        if (!fragment.isAdded) {
            return
        }
        MainLooper.post { showCoBrowseSessionActivationRequest(this) }
    }

    fun requestFullDeviceControl() {
        if (!fragment.isAdded) {
            return
        }
        MainLooper.post {
            showCoBrowseSessionFullDeviceRequest(this)
        }
    }

    fun requestRemoteControl() {
        if (!fragment.isAdded) {
            return
        }
        MainLooper.post {
            showCoBrowseSessionRemoteControlRequest(this)
        }
    }

    fun confirmStopCoBrowse() {
        if (!fragment.isAdded) {
            return
        }
        MainLooper.post {
            showStopCoBrowseConfirmation(this)
        }
    }

    /**
     * Starts the agent-initiated prompt, whose answer ends in finishSession.
     */
    fun startAgentAction() {
        if (!fragment.isAdded) {
            return
        }
        MainLooper.post {
            startAgentInitiatedAction(this)
        }
    }

    fun requestCoBrowseConfirmation() {
        if (!fragment.isAdded) {
            return
        }
        MainLooper.post {
            showCoBrowseConfirmation(this)
        }
    }

    /**
     * On acceptance the handler first handles the request with "agent" and is then finished with
     * true; on refusal only finishSession(false) runs. For example, a SECONDARY answer to the
     * agent prompt makes the single call finishSession(false).
     */
    fun finishSession(result: Boolean) {
        if (result) {
            coBrowseHandler.handleSessionRequest(
                activity,
                "agent"
            )
        }
        coBrowseHandler.finishSession(result)
    }
}
