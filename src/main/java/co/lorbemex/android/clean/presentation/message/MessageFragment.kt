/*
 * Shows one message screen built from the fragment's arguments: an optional title and a message
 * string read under the keys in the companion object. onCreateView inflates the layout, styles the
 * background and text, and picks the navigation title. It then renders the message in one of three
 * ways, depending on its content. Last, it registers an exit menu that finishes the hosting
 * activity.
 */
package co.lorbemex.android.clean.presentation.message

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.R
import co.lorbemex.android.app.common.BaseFragment
import co.lorbemex.android.common.util.CustomizableLinkUtil
import co.lorbemex.android.common.util.TextViewUtil
import co.lorbemex.android.extensions.registerNavigationBarMenu
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler

class MessageFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without an attached activity the links can't be parsed and the exit item can't finish
        // anything, so no view is returned.
        val activity: FragmentActivity = activity ?: return null
        val rootView = inflater.inflate(R.layout.ujet_fragment_message, container, false)
        val textView = rootView.findViewById<TextView>(R.id.message)

        // Style
        UjetViewStyler.styleFragmentBackground(ujetStyle, rootView)
        UjetViewStyler.stylePrimaryText(ujetStyle, textView)

        // Title
        val title = arguments?.getString(KEY_TITLE, null)
        // A missing or empty title falls back to the greeting navigation title.
        if (title.isNullOrEmpty()) {
            setGreetingNavigationTitle()
        } else {
            setTitle(title)
        }

        // Message
        getString(R.string.ujet_menu_disabled)
        // A null or empty message leaves the text view as inflated. Link templates are checked
        // before plain URLs, so a message holding both gets template parsing, while "see
        // example.com" with no template goes to setLinkifiedText.
        arguments?.getString(KEY_MESSAGE)?.takeIf { it.isNotEmpty() }?.let { message ->
            // Check link template
            if (CustomizableLinkUtil.hasLinkTemplate(message)
            ) {
                textView.text = CustomizableLinkUtil.parseCustomizableLinks(
                    message, activity, REDIRECTION_FROM
                )
                // The parsed spans respond to taps only with a clickable view and
                // LinkMovementMethod.
                textView.isClickable = true
                textView.movementMethod = LinkMovementMethod.getInstance()
            } else if (Patterns.WEB_URL.matcher(message)
                    .find()
            ) {
                TextViewUtil.setLinkifiedText(textView, message, REDIRECTION_FROM)
            } else {
                textView.text = message
            }
        }

        // The first callback sends each item's title to applyMenuItemHeadingOnMainThread. The
        // click callback returns true only for the exit item and leaves other ids unhandled.
        registerNavigationBarMenu(
            R.menu.ujet_menu_exit,
            { item: MenuItem ->
                applyMenuItemHeadingOnMainThread(item.title.toString())
            }
        ) { itemId: Int ->
            if (itemId == R.id.ujet_menu_item_exit) {
                activity.finish()
                return@registerNavigationBarMenu true
            }
            false
        }

        return rootView
    }

    companion object {
        private const val KEY_TITLE = "title"
        private const val KEY_MESSAGE = "message"
        /**
         * Passed as the same third argument to both link-rendering paths.
         */
        private const val REDIRECTION_FROM = "manual_redirection"
    }
}
