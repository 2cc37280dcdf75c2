package co.lorbemex.android.smartaction.ui.text

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import co.lorbemex.android.R
import co.lorbemex.android.app.common.BaseDialogFragment
import co.lorbemex.android.app.common.DialogBuilderImpl
import co.lorbemex.android.clean.presentation.psa.PsaPresenter
import co.lorbemex.android.extensions.sizeDialogToScreen
import co.lorbemex.android.smartaction.data.SmartActionType
import co.lorbemex.android.smartaction.helper.SmartActionResultsDelegate
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.smartaction.routers.SmartActionRouter
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetViewStyler

/**
 * Asks the user for a text for the agent. In a chat (isConfirmed) the text is kept for the chat to
 * send as a message; otherwise an agent's request is answered through the API, and a pre-session
 * text is stored with its smart action.
 */
class TextRequestDialogFragment : BaseDialogFragment() {

    private var isConfirmed: Boolean = false
    private var inputView: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isConfirmed = arguments?.getBoolean(ARGS_IS_CONFIRMED, false) ?: false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The fixed text title is used during an agent request; otherwise the configured smart
        // action title and description, falling back to the bundled strings.
        val agentRequest = SmartActionManager.localRepository.isOngoingSmartActionAgentRequest
        val title = SmartActionManager.getSmartActionTitle(SmartActionType.TEXT)
            ?.takeUnless { agentRequest || it.isEmpty() }
            ?: getString(R.string.ujet_text_title)
        val message = SmartActionManager.getSmartActionMessage(SmartActionType.TEXT)
            ?.takeUnless { agentRequest || it.isEmpty() }
            ?: getString(R.string.ujet_text_description)

        val dialogBuilder = DialogBuilderImpl(this, ujetStyle).apply {
            contentResId = R.layout.ujet_dialog_request_text
            this.title = title
            this.message = message
            dialogHeight = WindowManager.LayoutParams.WRAP_CONTENT
        }
        dialogBuilder.setCancelable(false)
        val dialog = dialogBuilder.sizeDialogToScreen(requireContext()).build()

        dialog.findViewById<TextView>(R.id.description)?.let {
            UjetViewStyler.overrideTypeface(ujetStyle, it)
            UjetViewStyler.styleSecondaryText(ujetStyle, it)
        }

        val sendButton = dialog.findViewById<FancyButton>(R.id.send)
        sendButton?.let { UjetViewStyler.stylePrimaryButton(ujetStyle, it) }
        sendButton?.setOnClickListener { sendText() }

        val cancelButton = dialog.findViewById<FancyButton>(R.id.cancel_button)
        cancelButton?.let { UjetViewStyler.styleInvertedButton(ujetStyle, it) }
        cancelButton?.setOnClickListener { cancelText() }

        inputView = dialog.findViewById<EditText>(R.id.message_edit_text)?.also { editText ->
            UjetViewStyler.styleTertiaryEditText(ujetStyle, editText)
            // The send button is enabled only while there is text to send.
            sendButton?.isEnabled = editText.text.isNotBlank()
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    sendButton?.isEnabled = !s.isNullOrBlank()
                }
            })
        }

        return dialog
    }

    /**
     * Leaving without sending ends the text action.
     */
    override fun onCancelled() {
        cancelText()
    }

    private fun sendText() {
        val text = inputView?.text?.toString()?.trim()
        if (text.isNullOrEmpty()) {
            return
        }

        if (SmartActionManager.localRepository.isOngoingSmartActionAgentRequest) {
            // A confirmed answer goes to the chat as the end user's message; otherwise it is sent
            // as the action's text.
            if (isConfirmed) {
                SmartActionManager.saveInputText(text)
            } else {
                SmartActionResultsDelegate.sendText(text)
            }
        } else {
            // A pre-session text is sent once, with the pending results when the session starts.
            SmartActionResultsDelegate.completeAction(
                SmartActionType.TEXT,
                text,
                SmartActionManager.resultCallback as PsaPresenter?
            )
        }
        dismissDialog()
    }

    private fun cancelText() {
        SmartActionManager.completeSmartAction("text")
        dismissDialog()
    }

    private fun dismissDialog() {
        dismissAllowingStateLoss()
        activity?.let {
            SmartActionRouter.clearSmartAction(it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        inputView = null
    }

    companion object {
        private const val ARGS_IS_CONFIRMED = "is_confirmed"

        fun newInstance(isConfirmed: Boolean): TextRequestDialogFragment =
            TextRequestDialogFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARGS_IS_CONFIRMED, isConfirmed)
                }
            }
    }
}
