package co.lorbemex.android.clean.presentation.email

/**
 * Remembers whether the user has submitted an email from the form.
 */
class EmailSentTracker {

    private var emailSent = false

    fun setEmailSent(sent: Boolean) {
        emailSent = sent
    }

    fun isEmailSent(): Boolean = emailSent
}
