/*
 * Keeps the repository's call-transferring flag in step with a watched text field. On every change
 * it compares the whole text with the fragment's transferText.
 */
package co.lorbemex.android.app.call.incall

import android.text.Editable
import android.text.TextWatcher

internal class InCallFragmentOnCreateViewLambda8Inlined1(val fragment: InCallFragment) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    // Marks the call as transferring while the text equals the fragment's transfer text
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // With no retained presenter, changes are ignored and the flag keeps its last value.
        if (fragment.retainedPresenter != null) {
            val isTransferring = s.toString() == fragment.transferText
            fragment.retainedPresenter!!.localRepository.setIsCallTransferring(isTransferring)
        }
    }

    override fun afterTextChanged(s: Editable?) {}
}
