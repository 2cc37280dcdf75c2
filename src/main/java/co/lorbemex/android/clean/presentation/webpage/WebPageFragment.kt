/*
 * Hosts a WebView that loads the FAQ URL from the cached company settings, with JavaScript on and
 * links kept inside the view by a plain WebViewClient. Page history goes into the fragment state
 * and is restored on recreation, and the WebView is destroyed with the fragment's view. Items of
 * the FAQ toolbar menu act on the current page, and unless the faq_type argument is true, a
 * contact support button replaces this fragment with the menu.
 */
package co.lorbemex.android.clean.presentation.webpage

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import co.lorbemex.android.R
import co.lorbemex.android.app.FragmentHelper
import co.lorbemex.android.app.common.BaseFragment
import co.lorbemex.android.clean.presentation.menu.MenuFragment
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.extensions.registerNavigationBarMenu
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetViewStyler

/**
 * Shows the company's FAQ page, with toolbar actions to move back and forward, reload, open the
 * page elsewhere, copy or share its link. Opened as the home page (not as the FAQ over the menu,
 * `faq_type`), it offers contact support, which goes on to the menu.
 */
class WebPageFragment : BaseFragment() {

    private var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.ujet_fragment_faq, container, false)
        val context = inflater.context
        webView = view.findViewById<WebView>(R.id.web_view)?.apply {
            webViewClient = WebViewClient()
            settings.javaScriptEnabled = true
            // Null when no company is cached or it has no FAQ setting, and then no page is loaded.
            val url = LocalRepository.getInstance(context, Configuration.getInstance()).getCompany()?.faqSetting?.url
            // Saved state wins over the URL, so a recreated screen keeps its page and back history
            // instead of reloading the start page.
            if (savedInstanceState != null) {
                restoreState(savedInstanceState)
            } else if (url != null) {
                loadUrl(url)
            }
        }
        // A missing argument counts as false, so the footer is shown.
        if (arguments?.getBoolean("faq_type") != true) {
            view.findViewById<View>(R.id.ujet_contact_support_footer).visibility = View.VISIBLE
            view.findViewById<FancyButton>(R.id.ujet_contact_support_button).apply {
                UjetViewStyler.stylePrimaryButton(ujetStyle, this)
                setOnClickListener {
                    // Menu id 0 is used both in the arguments and in the fragment tag.
                    val menuFragment = MenuFragment().apply { arguments = Bundle().apply { putInt("menu_id", 0) } }
                    FragmentHelper.replaceFragment(this@WebPageFragment, menuFragment, MenuFragment.buildTag(0))
                }
            }
        }
        // The first lambda sets the heading from the item's title, and the second handles clicks.
        registerNavigationBarMenu(R.menu.ujet_menu_faq, { item ->
            applyMenuItemHeadingOnMainThread(item.title.toString())
        }) { itemId -> onMenuItemSelected(itemId) }
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This writes the WebView's history into the same bundle that restoreState reads in
        // onCreateView.
        webView?.saveState(outState)
    }

    override fun onDestroyView() {
        // After destroy the field is cleared, so later menu clicks return false instead of using a
        // dead WebView.
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    private fun onMenuItemSelected(itemId: Int): Boolean {
        val webView = webView ?: return false
        // Null before any page loads; then open, copy and share do nothing, but the item still
        // counts as handled.
        val url = webView.url
        when (itemId) {
            R.id.ujet_menu_item_faq_go_back -> if (webView.canGoBack()) webView.goBack()
            R.id.ujet_menu_item_faq_go_forward -> if (webView.canGoForward()) webView.goForward()
            R.id.ujet_menu_item_faq_refresh -> webView.reload()
            R.id.ujet_menu_item_faq_open_with -> url?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
            R.id.ujet_menu_item_faq_copy_link -> url?.let {
                val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The URL serves as both the clip label and its text.
                clipboard.setPrimaryClip(ClipData.newPlainText(it, it))
            }
            R.id.ujet_menu_item_faq_share -> url?.let {
                // The chooser has no title.
                startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it), null))
            }
            else -> return false
        }
        return true
    }

    companion object {
        @JvmStatic
        fun buildTag(): String = "WebPageFragment"
    }
}
