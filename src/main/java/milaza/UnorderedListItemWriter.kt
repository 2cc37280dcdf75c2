package milaza

import android.text.Editable
import bullets.BulletLeadingMarginSpan

/** Writes the items of a bullet list: each item starts on its own line and closes with its bullet drawn in the margin. */
class UnorderedListItemWriter : ListItemWriter() {

    // Bullet items have no number; the handler calls this for every opening item.
    override fun appendOrderedItem(text: Editable, number: Int) {
        appendNewlineIfNeeded(text)
        addMarkAtEnd(text, UnorderedListMark())
    }

    override fun appendBulletItem(text: Editable, indentLevel: Int, marker: String, centered: Boolean) {
        val mark = text.getSpans(0, text.length, UnorderedListMark::class.java).lastOrNull() ?: return
        // A paragraph span must end at a line end: the item's line break comes first.
        appendNewlineIfNeeded(text)
        replaceMarkWithStyle(text, mark, BulletLeadingMarginSpan(indentLevel, marker, centered))
    }
}
