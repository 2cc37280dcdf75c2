/*
 * Shows an arbitrary view supplied by the adapter as a chat header or footer row. setContent
 * replaces whatever the root layout held, gives the new view full width, updates the root's
 * accessibility action and adds the view.
 */
package co.lorbemex.android.app.chat.viewholders

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.app.chat.ChatAdapterInteractor
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.ui.UiResourceIds as R

internal class HeaderFooterMessageViewHolder(
    adapter: ChatAdapterInteractor,
    parent: ViewGroup,
    context: FragmentActivity
) : BaseChatMessageViewHolder(
    adapter,
    inflate(context, parent, R.layout.header_footer_message_view_holder)
) {

    fun setContent(view: View) {
        val rootView = itemView.findViewById<RelativeLayout>(R.id.root_view)
        // The holder can be bound again with another view, so the earlier content is cleared
        // first. Otherwise views would pile up in the root layout.
        rootView.removeAllViews()
        // The row's width follows the parent, while its height follows the supplied view's own
        // content.
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        view.setPaddingRelative(
            view.paddingStart,
            view.paddingTop,
            view.paddingEnd,
            view.paddingBottom
        )
        view.layoutParams = params
        AccessibilityUtil.updateAccessibilityAction(rootView!!, true, null)
        rootView.addView(view)
    }
}
