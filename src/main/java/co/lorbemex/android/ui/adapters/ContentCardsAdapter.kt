/*
 * Shows a fixed list of content cards in a RecyclerView. Each row inflates the content card layout
 * into a ContentCardViewHolder that shares the same styles and adapterPosition. Binding then
 * passes the card, both accessibility role strings and the optional click callback to the holder.
 */
package co.lorbemex.android.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.lorbemex.android.commons.domain.chat.ContentCard
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.modulemanager.common.ui.domain.ContentCardStyle
import co.lorbemex.android.ui.UiResourceIds
import co.lorbemex.android.ui.adapters.viewholders.ContentCardViewHolder
import co.lorbemex.android.ui.style.UjetStyle

class ContentCardsAdapter(
    private val contentCards: List<ContentCard>,
    private val ujetStyle: UjetStyle,
    private val contentCardStyle: ContentCardStyle?,
    private val adapterPosition: Int,
    private val accessibilityUserRole: String,
    private val accessibilityLinkRole: String,
    private val callback: ContentCardViewHolder.CardClickedCallback?,
) : RecyclerView.Adapter<ContentCardViewHolder>() {

    /**
     * The row count follows the list given to the constructor.
     */
    override fun getItemCount(): Int = contentCards.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentCardViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val view = LayoutInflater.from(parent.context).inflate(
            UiResourceIds.layout.chat_content_card_layout,
            parent,
            false
        )
        // Every holder gets the same adapterPosition from the constructor, not the card's own
        // index. The card's index reaches the holder only in onBindViewHolder.
        return ContentCardViewHolder(view, contentCardStyle, ujetStyle, adapterPosition)
    }

    override fun onBindViewHolder(holder: ContentCardViewHolder, position: Int) {
        holder.bind(
            holder.itemView.context,
            contentCards[position],
            accessibilityUserRole,
            accessibilityLinkRole,
            callback
        )
        // This runs after bind, so this role description on the row view replaces any set during
        // binding.
        AccessibilityUtil.updateRoleDescription(holder.itemView, "")

    }
}
