/*
 * Handles custom ordered, unordered and listitem tags during Html parsing. A stack holds the
 * writer of the innermost open list. Opening listitem appends an item through that writer with the
 * count at lastDepth. Closing listitem takes the depth from the tabs after the last mark, updates
 * the per-depth counters and appends the bullet item. Counters, lastDepth and itemEnd carry over
 * between tags and reset only when text separates items; a listitem needs an enclosing list tag,
 * since peek on an empty stack throws.
 */
package milaza

import android.text.Editable
import android.text.Html
import java.util.Stack
import org.xml.sax.XMLReader

class ListTagHandler(private val leadingMargin: Boolean) : Html.TagHandler {
    private val listStack = Stack<ListItemWriter>()
    /**
     * Maps nesting depth to the next number at that depth; depth 0 starts at 1.
     */
    private var itemCounts = mutableMapOf(0 to 1)
    private var lastDepth = 0
    /**
     * Output length when the last item closed, read by restartCountsAfterText.
     */
    private var itemEnd = 0

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        when (tag) {
            "ordered" -> {
                if (opening) {
                    listStack.push(OrderedListItemWriter())
                } else {
                    listStack.pop()
                }
            }

            "unordered" -> {
                if (opening) {
                    listStack.push(UnorderedListItemWriter())
                } else {
                    listStack.pop()
                }
            }

            "listitem" -> {
                if (opening) {
                    restartCountsAfterText(output)
                    // This is null when the current depth never got a count, such as after a
                    // deeper item that had no mark; then nothing is appended.
                    val number = itemCounts[lastDepth]
                    if (number != null) {
                        listStack.peek().appendOrderedItem(output, number)
                    }
                } else {
                    appendListItem(output)
                    itemEnd = output.length
                }
            }
        }
    }

    /**
     * An item after a paragraph that a blank line parts from the last item starts a new list: its numbering starts
     * again at 1. Adjacent list tags may arrive nested, so the text since the last item tells, not the list tags.
     */
    private fun restartCountsAfterText(output: Editable) {
        val between = output.subSequence(itemEnd, output.length)
        if (between.startsWith("\n") && between.isNotBlank()) {
            itemCounts = mutableMapOf(0 to 1)
            lastDepth = 0
        }
    }

    private fun appendListItem(text: Editable) {
        var marker = ""
        var indent = 0
        if (listStack.peek() is OrderedListItemWriter) {
            val writer = listStack.peek() as OrderedListItemWriter
            // Depth comes from the last ordered mark in the text, the item that closes now.
            val mark = text.getSpans(0, text.length, OrderedListMark::class.java).lastOrNull()
            indent = writer.indentOf(text, mark)

            when {
                // Going deeper: this item becomes 1 and the next one at this depth will be 2. For
                // example, a nested item under "1." at depth 0 gets 1, and itemCounts[1] becomes
                // 2.
                lastDepth < indent  -> {
                    mark?.let {
                        it.number = 1
                        itemCounts[indent] = 2
                    }
                }

                // Back out to a shallower depth: the item takes the stored count. For example,
                // itemCounts[0] = 2 numbers it 2 and stores 3; a depth without a count gives 0.
                lastDepth > indent -> {
                    mark?.let {
                        val count = itemCounts[indent] ?: 0
                        it.number = count
                        itemCounts[indent] = count + 1
                    }
                }

                else -> {
                    itemCounts[indent] = (itemCounts[indent] ?: 0) + 1
                }
            }
            lastDepth = indent
            if (mark != null) marker = "${mark.label()}."
        } else if (listStack.peek() is UnorderedListItemWriter){
            val writer = listStack.peek() as UnorderedListItemWriter
            val mark = text.getSpans(0, text.length, UnorderedListMark::class.java).lastOrNull()
            indent = writer.indentOf(text, mark)
            when {
                lastDepth < indent  -> {
                    mark?.let {
                        // Bullet items move the same shared counters, so a later ordered item at
                        // this depth continues from them.
                        itemCounts[indent] = 2
                    }
                }

                lastDepth > indent -> {
                    mark?.let {
                        itemCounts[indent] = (itemCounts[indent] ?: 0) + 1
                    }
                }

                else -> {
                    itemCounts[indent] = (itemCounts[indent] ?: 0) + 1
                }
            }
            marker = when (indent) {
                0 -> "\u2022" // filled
                1 -> "\u25E6" // hollow
                else -> "\u25AA" // nested small filled
            }
            lastDepth = indent
        }
        // If the top writer is neither kind, an empty marker at depth 0 is passed.
        listStack.peek().appendBulletItem(text, indent, marker, leadingMargin)
    }

}
