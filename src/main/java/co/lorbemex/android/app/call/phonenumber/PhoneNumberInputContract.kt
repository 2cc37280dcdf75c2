package co.lorbemex.android.app.call.phonenumber

import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView

/**
 * Pairs the view and presenter roles for the phone number input screen.
 */
internal interface PhoneNumberInputContract {

    interface View : BaseView {

        /**
         * Sets the phone number
         *
         * @param phoneNumber A phone number
         */
        fun showPhoneNumber(phoneNumber: String)

        /**
         * Finish the current screen
         */
        fun finish()

        /**
         * Show loading indicator
         */
        fun showLoading()

        /**
         * Show the error message
         */
        fun showError(message: String)

        /**
         * Show status error
         */
        fun showHealthCheckError(code: Int, errorMessage: String?)

        /**
         * Show the region code picker
         */
        fun showRegionCode()

        /**
         * Enable or disable submit
         */
        fun setSubmitEnabled(enabled: Boolean)

        /**
         * Hide loading indicator
         */
        fun hideLoading()

        /**
         * Show phone input layout
         */
        fun showPhoneInput()

        /**
         * Show number entry layout
         */
        fun showNumberEntry()

        /**
         * Show empty state layout
         */
        fun showEmptyState()

        /**
         * Show country based phone prefix
         */
        fun showCountryPrefix(prefix: String)

        /**
         * Set phone number digit hint
         */
        fun showHint(hint: String)

        /**
         * Set the enabled state of the view
         */
        fun setButtonEnabled(enabled: Boolean)

        /**
         * Show calling screen
         */
        fun showCallingScreen()

        /**
         * Show message dialog
         */
        fun showMessage(message: String) {
            // Routes through showConfirmDialog with no title, button text or confirm callback, so
            // implementers only need to supply showConfirmDialog.
            showConfirmDialog(null, message, null, null)
        }

        /**
         * Show a confirm dialog message
         *
         * @param title     title of alert dialog
         * @param message   message of alert dialog
         * @param buttonText        text of button displayed to user
         * @param onConfirm on confirm lambda
         */
        fun showConfirmDialog(
            title: String?,
            message: String,
            buttonText: String?,
            onConfirm: (() -> Unit)?
        )
    }

    /**
     * The calls the screen makes on its presenter.
     */
    interface Presenter : BasePresenter {

        fun submit()

        fun loadInitialData()

        fun onRecordingPermissionResult(granted: Boolean)

        fun onPhoneNumberChanged(phoneNumber: android.text.Editable)
    }
}
