/*
 * Shows a content-card message as a horizontally paged ViewPager2 of cards. bind builds a fresh
 * ContentCardsAdapter on each call, passing the card style, accessibility strings and this row's
 * position, and forwards card and card-button clicks to the chat adapter's itemClickListener. The
 * pager gets 48 dp start and end padding and 16 dp margins between pages. A composite transformer
 * adds the margin, a dynamic page height and a scroll shift that offsets the padding while the
 * first card is current.
 */
package co.lorbemex.android.app.chat.viewholders

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import co.lorbemex.android.app.chat.ChatAdapterInteractor
import co.lorbemex.android.commons.domain.chat.ContentCard
import co.lorbemex.android.commons.domain.chat.ContentCardButton
import co.lorbemex.android.commons.domain.chat.message.ContentCardChatMessage
import co.lorbemex.android.ui.UiResourceIds as R
import co.lorbemex.android.ui.adapters.ContentCardsAdapter
import co.lorbemex.android.ui.adapters.viewholders.ContentCardViewHolder
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.util.DesignUtil
import co.lorbemex.android.ui.util.viewpager.DynamicHeightPageTransformer

internal class ContentCardsChatMessageViewHolder(
    adapter: ChatAdapterInteractor,
    parent: ViewGroup,
    context: FragmentActivity,
    ujetStyle: UjetStyle
) : BaseChatMessageViewHolder(
    adapter,
    BaseChatMessageViewHolder.inflate(context as Context, parent, R.layout.chat_content_cards_container_layout)
) {

    @JvmField
    val style: UjetStyle = ujetStyle

    fun bind(message: ContentCardChatMessage) {
        val viewPager = itemView.findViewById<ViewPager2>(R.id.view_pager)
        val context = viewPager.context
        val contentCards: List<ContentCard> = message.contentCards
        val padding = DesignUtil.dpToPx(context, 48).toInt()
        val spacing = DesignUtil.dpToPx(context, 16).toInt()
        val contentCardStyle = configuration.stylesOptions?.chatStyles?.contentCard
        // Keeps every card page laid out at once, one page per card in the message.
        viewPager.offscreenPageLimit = contentCards.size

        // Position of this row in the chat list. The card adapter receives it and reports it back
        // with button clicks.
        val currentPosition = adapterPosition
        val description = context.getString(co.lorbemex.android.R.string.ujet_chat_content_card_accessibility)
        val linkDescription = context.getString(co.lorbemex.android.R.string.ujet_chat_content_card_link_accessibility)
        // A new card adapter is set on every bind, so a recycled holder always shows the cards of
        // the message it is bound to.
        viewPager.adapter = ContentCardsAdapter(
            contentCards,
            style,
            contentCardStyle,
            currentPosition,
            description,
            linkDescription,
            object : ContentCardViewHolder.CardClickedCallback {
                override fun onCardClicked(contentCard: ContentCard) {
                    this@ContentCardsChatMessageViewHolder.adapter.itemClickListener
                        ?.onContentCardClicked(contentCard)
                }

                override fun onCardButtonClicked(card: ContentCardButton, contentCard: ContentCard, adapterPosition: Int) {
                    this@ContentCardsChatMessageViewHolder.adapter.itemClickListener
                        ?.onContentCardButtonClicked(card, contentCard, adapterPosition)
                }
            })
        // The 48 dp side padding narrows the area each page occupies within the pager.
        viewPager.setPaddingRelative(padding, 0, padding, 0)
        (viewPager.getChildAt(0) as? RecyclerView)?.apply {
            overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        }

        // Transformers run in the order added for each page: margin first, then height, then the
        // first-page scroll shift.
        val compositePageTransformer = CompositePageTransformer().apply {
            addTransformer(MarginPageTransformer(spacing))
            addTransformer(DynamicHeightPageTransformer(viewPager))
            addTransformer { page, positionOffset ->
                transformPage(viewPager, context, page, positionOffset)
            }
        }

        viewPager.setPageTransformer(compositePageTransformer)
    }

    companion object {

        // Keeps the first page shifted by the side padding, following the layout direction
        private fun transformPage(viewPager: ViewPager2, context: Context, page: View,
                                  positionOffset: Float
        ) {
            // While the first card is current, the pager is scrolled 48 dp (converted to px)
            // toward the layout's end side: positive scrollX for LTR, negative for RTL; any other
            // current item resets scrollX to 0.
            if (viewPager.currentItem == 0) {
                val layoutDirection = page.parent.layoutDirection
                val padding = DesignUtil.dpToPx(context, 48).toInt()
                if (layoutDirection == View.LAYOUT_DIRECTION_LTR) {
                    viewPager.scrollX = padding
                } else {
                    viewPager.scrollX = -padding
                }

            } else {
                viewPager.scrollX = 0
            }
        }
    }
}
