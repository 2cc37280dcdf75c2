/*
 * Base for list writers: subclasses append ordered and bullet items to an Editable, while the
 * shared helpers mark where an item began with a ListMark span and later turn it into a style span
 * over the text added since.
 */
package milaza

import android.text.Editable
import android.text.Spannable
import android.text.Spanned

abstract class ListItemWriter() {

    abstract fun appendOrderedItem(text: Editable, number: Int)
    abstract fun appendBulletItem(text: Editable, indentLevel: Int, marker: String, centered: Boolean)

    fun appendNewlineIfNeeded(text: Editable) {
        if (text.length > 0 && text.last() != '\n') {
            text.append("\n")
        }
    }


    // the nesting depth is the number of tabs after the span start
    fun indentOf(text: Editable, span: Any?): Int {
        val spanStart = text.getSpanStart(span)
        // A span that is not attached gives -1 and a span at offset 0 gives 0; both count as depth
        // 0.
        if (spanStart <= 0) return 0

        val str = text.subSequence(spanStart, text.length).toString()
        return maxOf(0, str.count { it == '\t' })
    }


    fun replaceMarkWithStyle(text: Spannable, mark: ListMark, styleSpan: Any) {
        val start = text.getSpanStart(mark)
        text.removeSpan(mark)
        val end = text.length
        // An item that added no text gets no style span.
        if (start != end) {
            text.setSpan(styleSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    fun addMarkAtEnd(text: Spannable, mark: ListMark) {
        val end = text.length
        text.setSpan(mark, end, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    }
}
