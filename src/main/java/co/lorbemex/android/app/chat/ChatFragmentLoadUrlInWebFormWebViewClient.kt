/*
 * Tracks a web form page load and publishes the outcome to the shared WebFormState. Each page
 * start clears the failure flag, a reported error sets ERROR, and a finished load sets SUCCESS
 * only if no error came first. After each load, focus returns to the chat input through the
 * fragment.
 */
package co.lorbemex.android.app.chat

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import co.lorbemex.android.libs.logger.Logger

internal class ChatFragmentLoadUrlInWebFormWebViewClient constructor(
    private val fragment: ChatFragment
) : WebViewClient() {

    /**
     * Scoped to one load: it is reset on each page start, so a past failure does not block a later
     * success.
     */
    private var loadFailed = false

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        loadFailed = false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Both callbacks write the same shared WebFormState; an error reported during this load
        // is kept rather than replaced by success.
        if (!loadFailed) {
            WebFormState.currentState = WebFormState.SUCCESS
        }
        fragment.focusChatInput(view)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        loadFailed = true
        WebFormState.currentState = WebFormState.ERROR
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        Logger.w("Web form: web content rendering process killed")
        // Returning true tells the WebView the renderer loss was handled, so the app process is
        // not killed with it.
        return true
    }
}
