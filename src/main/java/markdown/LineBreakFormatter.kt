/*
 * Replaces every newline with <br/>; carriage returns are left in place.
 */
package markdown

object LineBreakFormatter {
    fun String.toLineBreaks(): String {
        return replace("\n", "<br/>")
    }
}
