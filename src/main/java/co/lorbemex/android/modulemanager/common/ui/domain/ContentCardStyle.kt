/*
 * Holds mutable, optional styling for a content card: color, corner radius, and nested font,
 * border, text, image and button styles, all defaulting to null.
 */
package co.lorbemex.android.modulemanager.common.ui.domain

data class ContentCardStyle(
    var backgroundColor: String? = null,
    var cornerRadius: String? = null,
    var font: FontStyle? = null,
    var border: BorderStyle? = null,
    var title: TextStyle? = null,
    var subtitle: TextStyle? = null,
    var body: TextStyle? = null,
    var image: ImageStyle? = null,
    var primaryButton: ButtonStyle? = null,
    var secondaryButton: ButtonStyle? = null
)
