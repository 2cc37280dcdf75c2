package co.lorbemex.android.app.chat

/**
 * Load state of the web form page shown in the chat's bottom sheet.
 */
object WebFormState {
    const val LOADING = 0
    const val SUCCESS = 1
    const val ERROR = 2

    var currentState = LOADING
}
