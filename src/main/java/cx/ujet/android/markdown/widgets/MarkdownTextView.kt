/*
 * Shows markdown as clickable styled text in a TextView and sets the view's width from the longest
 * rendered line. setMarkdownContent renders the content, then runs regex tests on defaultText to
 * choose among the rendered text, a plain formatText pass and defaultText itself. The width is
 * then derived from the rendered result, not from whichever text was chosen.
 */
package cx.ujet.android.markdown.widgets

import markdown.MarkdownRenderer
import android.content.Context
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import java.util.regex.Matcher
import java.util.regex.Pattern

class MarkdownTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {

    init {
        // LinkMovementMethod makes link spans in the text respond to taps.
        movementMethod = LinkMovementMethod.getInstance()
    }

    private fun adjustWidthToLongestLine(spanned: Spanned) {
        // Tabs count as four characters when picking the longest line, and four-space runs are
        // then turned back into tabs, which calculateIndentWidth counts.
        val longestLine = spanned.toString()
            .replace("\t", "    ")
            .split("\n")
            .maxByOrNull { it.length }
            ?.replace("    ", "\t") ?: return

        if (longestLine.isNotEmpty()) {
            var maxCharWidth = paint.measureText(longestLine[0].toString())
            for (i in 1..longestLine.lastIndex) {
                val charWidth = paint.measureText(longestLine[i].toString())
                maxCharWidth = maxCharWidth.coerceAtLeast(charWidth)
            }

            width = calculateIndentWidth(longestLine, maxCharWidth)
        }
    }

    private fun compileMatcher(text: String, regex: String): Matcher {
        val pattern = Pattern.compile(regex)
        return pattern.matcher(text)
    }

    private fun calculateIndentWidth(longestLine: String, maxCharWidth: Float): Int {
        val tabsCount = longestLine.count { it == '\t' }
        val onePoint = paint.measureText("1.")
        val indentSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            60f,
            context.resources.displayMetrics
        ).toInt()

        // Three tabs, with "1." measuring 12px, give 3*12*4 = 144px; a line with no tabs gets a
        // fixed 60dp.
        val indentValue = if (tabsCount >= 1) {
            (tabsCount * onePoint * 4).toInt()
        } else {
            indentSize
        }

        // The widest glyph is applied to every character, so a 10-character line with a widest
        // glyph of 20px adds 200px.
        return indentValue + (maxCharWidth * longestLine.trim().length).toInt()
    }

    fun setMarkdownContent(content: String, defaultText: String, fillLinks: Boolean) {
        val markdownStr = MarkdownRenderer.render(content, fillLinks)

        // The tests look at defaultText, not content: a script tag keeps it as is, and digits
        // without any line starting "N. " use formatText. Otherwise the rendered text is used
        // unless it is blank.
        val markdownTextStr = if (compileMatcher(defaultText, "<script[^>]*>(.|\\s)*?</script>").find()) {
            // Text containing script tags is shown as given
            defaultText
        } else if (compileMatcher(defaultText, "\\d+\\.?").find()) {
            if (!compileMatcher(defaultText, "(?m)^(\\d+)\\.\\s+").find()) {
                MarkdownRenderer.formatText(content, fillLinks)
            } else if (markdownStr.isNotBlank()) {
                markdownStr
            } else {
                defaultText
            }
        } else {
            if (markdownStr.isNotBlank()) {
                markdownStr
            } else {
                defaultText
            }
        }

        text = markdownTextStr
        if (markdownStr.isNotEmpty()) {
            adjustWidthToLongestLine(markdownStr)
        }
    }
}
