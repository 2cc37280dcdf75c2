/*
 * Lists the preferred contact channels, each paired with a display string value.
 */
package co.lorbemex.android

enum class UjetPreferredChannel(val value: String) {
    None("None"),
    UjetPreferredChannelCall("Ujet Preferred Channel Call"),
    UjetPreferredChannelChat("Ujet Preferred Channel Chat");

    companion object
}
