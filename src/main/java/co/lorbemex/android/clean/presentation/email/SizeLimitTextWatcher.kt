package co.lorbemex.android.clean.presentation.email

import android.text.Editable
import android.text.TextWatcher

/**
 * Whenever the size limit text changes, its description for screen readers is updated too.
 */
internal class SizeLimitTextWatcher(private val fragment: EmailFragment) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        fragment.updateAttachmentText()
    }
}
