/*
 * A ListView with one empty row above and below the items, so a list position is an item index
 * plus 1. setItems builds a PickerAdapter, highlights a starting row and scrolls it to the middle.
 * A tap or the end of a scroll goes through selectRow, which rejects the padding rows, highlights
 * the row in the adapter, scrolls it to the centre and tells the listener. The adapter keeps the
 * highlighted list position and the text colors. Each of its setters rebinds the visible rows. The
 * listener must be set before setItems, or the first onCenterItemChanged is lost.
 */
package co.lorbemex.android.ui.picker

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import co.lorbemex.android.ui.UiResourceIds

/**
 * The scrolling list of a [Picker], three rows high. An empty row pads each end, so that the first
 * and last items can be scrolled to the centre; list positions are therefore item indexes plus 1.
 * The centred row is highlighted and reported when scrolling stops; a tapped row is reported as
 * clicked.
 */
class PickerListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.listViewStyle
) : ListView(context, attrs, defStyleAttr) {

    /**
     * selectRow passes the list position as index and the item index as position, so for item 0
     * the call is (1, 0, item).
     */
    interface PickerUIItemClickListener {
        fun onItemClickItemPickerUI(index: Int, position: Int, item: String?)

        fun onCenterItemChanged(index: Int)
    }

    private var pickerAdapter: PickerAdapter? = null
    private var clickListener: PickerUIItemClickListener? = null
    /**
     * A list position, which includes the top padding row, or NO_POSITION. Only setItems reads it,
     * and it never resets it, so a saved position wins over deltaScroll on every later setItems
     * call.
     */
    private var lastPositionBeforeConfigChanged = NO_POSITION

    init {
        divider = null
        isVerticalScrollBarEnabled = false
        // A tap gives the list position, padding rows included; selectRow ignores rows that are
        // not items.
        setOnItemClickListener { _, _, listPosition, _ -> selectRow(listPosition, true) }
        setOnScrollListener(object : OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // Reporting only when scrolling is idle sends one centre change per scroll, not
                // one per frame; onScroll is left empty.
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    val center = getCenterRow()
                    if (center >= 0) {
                        selectRow(center, false)
                    }
                }
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            }
        })
    }

    /**
     * Shows [items]; the item at [deltaScroll] is centred, highlighted and reported (or the one
     * centred before a configuration change). [selectedIndex] is the first visible item.
     */
    fun setItems(context: Context, items: List<String>, selectedIndex: Int, deltaScroll: Int) {
        val adapter = PickerAdapter(context, items)
        pickerAdapter = adapter
        setAdapter(adapter)
        // Example: with 5 items, a saved list position of 3 gives item 2, and a deltaScroll of 7
        // with nothing saved is clamped to 4. With no items the range is 0..0, so index 0
        // highlights list position 1, the trailing padding row.
        val itemIndex = if (lastPositionBeforeConfigChanged != NO_POSITION) {
            lastPositionBeforeConfigChanged - PADDING_ROWS
        } else {
            deltaScroll
        }.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        adapter.handleSelectEvent(itemIndex + PADDING_ROWS)
        // With three rows visible, putting list position itemIndex at the top puts item itemIndex
        // in the middle. For itemIndex 2 the top row is item 1 and the middle is item 2. A larger
        // selectedIndex wins, and then the highlighted item can be off centre.
        setSelection(maxOf(selectedIndex, itemIndex))
        if (items.isNotEmpty()) {
            clickListener?.onCenterItemChanged(itemIndex)
        }
    }

    fun getPickerUIAdapter(): PickerAdapter? = pickerAdapter

    fun setLastPositionBeforeConfigChanged(position: Int) {
        lastPositionBeforeConfigChanged = position
    }

    /**
     * @return the index of the item in the centre of the list.
     */
    fun getItemInListCenter(): Int = (getCenterRow() - PADDING_ROWS).coerceAtLeast(0)

    fun setOnClickItemPickerUIListener(listener: PickerUIItemClickListener?) {
        clickListener = listener
    }

    /**
     * Finds the child whose bounds contain the vertical midpoint and turns its child index into a
     * list position. Both edges are inclusive, so at a shared edge the upper row wins.
     */
    private fun getCenterRow(): Int {
        val center = height / 2
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.top <= center && child.bottom >= center) {
                return firstVisiblePosition + i
            }
        }
        return NO_POSITION
    }

    private fun selectRow(listPosition: Int, clicked: Boolean) {
        val adapter = pickerAdapter ?: return
        val itemIndex = listPosition - PADDING_ROWS
        if (itemIndex < 0 || itemIndex >= adapter.itemCount) {
            return
        }
        adapter.handleSelectEvent(listPosition)
        // Offsetting the top by half of (list height minus row height) centres the row, as long as
        // all rows are as tall as the first child.
        smoothScrollToPositionFromTop(listPosition, (height - (getChildAt(0)?.height ?: 0)) / 2)
        if (clicked) {
            clickListener?.onItemClickItemPickerUI(listPosition, itemIndex, adapter.getItem(listPosition))
        } else {
            clickListener?.onCenterItemChanged(itemIndex)
        }
    }

    /**
     * The rows of the picker: the items between two empty rows at each end.
     */
    class PickerAdapter(private val context: Context, private val items: List<String>) : BaseAdapter() {

        /**
         * A list position, not an item index, so it is compared directly with getView's position.
         */
        private var selectedPosition = NO_POSITION
        private var colorTextCenter = 0
        private var colorTextNoCenter = 0
        private var typeface: Typeface? = null

        val itemCount: Int
            get() = items.size

        /**
         * Example: 5 items give 7 rows.
         */
        override fun getCount(): Int = items.size + 2 * PADDING_ROWS

        override fun getItem(position: Int): String = items.getOrNull(position - PADDING_ROWS) ?: ""

        override fun getItemId(position: Int): Long = position.toLong()

        override fun isEnabled(position: Int): Boolean = position - PADDING_ROWS in items.indices

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The layout must inflate a TextView root, or the cast throws.
            val textView = convertView as? TextView
                ?: LayoutInflater.from(context).inflate(UiResourceIds.layout.ujet_picker_item, parent, false) as TextView
            textView.text = getItem(position)
            // Both colors stay 0, fully transparent, until their setters are called.
            textView.setTextColor(if (position == selectedPosition) colorTextCenter else colorTextNoCenter)
            // A null typeface leaves the view's current one, which may be left over from a
            // recycled row.
            typeface?.let { textView.typeface = it }
            return textView
        }

        /**
         * Highlights the row at list [position].
         */
        fun handleSelectEvent(position: Int) {
            selectedPosition = position
            // Rebinding the visible rows clears the old highlight as well as drawing the new one.
            notifyDataSetChanged()
        }

        fun setColorTextCenter(color: Int) {
            colorTextCenter = color
            notifyDataSetChanged()
        }

        fun setColorTextNoCenter(color: Int) {
            colorTextNoCenter = color
            notifyDataSetChanged()
        }

        fun setTypeFace(typeFace: Typeface?) {
            typeface = typeFace
            notifyDataSetChanged()
        }
    }

    private companion object {
        const val NO_POSITION = -1
        const val PADDING_ROWS = 1
    }
}
