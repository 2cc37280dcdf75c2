package milaza

import android.text.Editable
import bullets.BulletLeadingMarginSpan

/** Writes the items of an ordered list: each item starts on its own line and closes with its number drawn in the margin. */
class OrderedListItemWriter : ListItemWriter() {

    override fun appendOrderedItem(text: Editable, number: Int) {
        appendNewlineIfNeeded(text)
        addMarkAtEnd(text, OrderedListMark(number))
    }

    override fun appendBulletItem(text: Editable, indentLevel: Int, marker: String, centered: Boolean) {
        val mark = text.getSpans(0, text.length, OrderedListMark::class.java).lastOrNull() ?: return
        // A paragraph span must end at a line end: the item's line break comes first.
        appendNewlineIfNeeded(text)
        replaceMarkWithStyle(text, mark, BulletLeadingMarginSpan(indentLevel, marker, centered))
    }
}
