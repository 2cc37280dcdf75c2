package co.lorbemex.android.clean.presentation.email

import android.text.Editable
import android.text.TextWatcher

/**
 * Follows the message as it is typed: shows its length (hidden while empty) and whether the email
 * can be sent.
 */
internal class MessageTextWatcher(private val fragment: EmailFragment) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val presenter = fragment.presenter ?: return
        if (!presenter.view.isActive) {
            return
        }
        val length = s?.length ?: 0
        if (length > 0) {
            presenter.view.updateCharacterLimit(length)
        } else {
            presenter.view.hideMaxLengthWarning()
        }
        presenter.view.setSendEnabled(presenter.canSend())
    }
}
