/*
 * Models a selectable country with its dial code, name and flag emoji.
 */
package co.lorbemex.android.app.call.regionCode

class Country(countryCode: String, val regionCode: String, val name: String) {
    val dialCode = "+$countryCode"

    var label: String? = null

    fun getFlagEmoji(): String {
        // Maps each uppercase letter to its regional indicator symbol, so "US" gives U+1F1FA
        // U+1F1F8.
        val firstLetter = Character.codePointAt(regionCode, 0) - 0x41 + 0x1F1E6
        val secondLetter = Character.codePointAt(regionCode, 1) - 0x41 + 0x1F1E6
        return String(Character.toChars(firstLetter)) + String(Character.toChars(secondLetter))
    }

    fun getFlagAndName(): String = "${getFlagEmoji()} $name"
}
