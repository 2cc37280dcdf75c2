/*
 * Reports the Android platform level and SDK-extension versions for feature checks. Extension
 * versions are read once, when the object initialises, and only on API 30 or above; below that
 * they are 0. The SdkExtensions call sits in a nested object marked @RequiresApi and @DoNotInline,
 * and every call to it is guarded by the API check. The Vanilla Ice Cream check also accepts
 * builds by codename.
 */
package sdk

import android.os.Build
import android.os.ext.SdkExtensions
import androidx.annotation.ChecksSdkIntAtLeast
import androidx.annotation.DoNotInline
import androidx.annotation.RequiresApi
import java.util.Locale

object SdkCompat {
    @JvmField
    val rExtensionVersion: Int =
        if (Build.VERSION.SDK_INT >= 30) ExtensionVersions.getExtensionVersion(Build.VERSION_CODES.R) else 0

    @JvmField
    val sExtensionVersion: Int =
        if (Build.VERSION.SDK_INT >= 30) ExtensionVersions.getExtensionVersion(Build.VERSION_CODES.S) else 0

    @JvmField
    val tExtensionVersion: Int =
        if (Build.VERSION.SDK_INT >= 30) ExtensionVersions.getExtensionVersion(Build.VERSION_CODES.TIRAMISU) else 0

    // 1000000 is the AD_SERVICES extension
    @JvmField
    val adServicesExtensionVersion: Int =
        if (Build.VERSION.SDK_INT >= 30) ExtensionVersions.getExtensionVersion(1000000) else 0

    @JvmStatic
    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.VANILLA_ICE_CREAM)
    fun isAtLeastVanillaIceCream(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            true
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val codename = Build.VERSION.CODENAME
            isCodenameAtLeast("VanillaIceCream", codename)
        } else {
            false
        }
    }

    @JvmStatic
    fun isCodenameAtLeast(codename: String, buildCodename: String): Boolean {
        // Release builds report "REL" and always return false. Otherwise the check is a lexical
        // comparison of upper-cased names: "VANILLAICECREAM" against itself gives 0, so it passes,
        // as does any codename that sorts after it.
        return if ("REL" != buildCodename) {
            // Locale.ROOT keeps upper-casing independent of the device locale.
            val locale = Locale.ROOT
            val upper = buildCodename.uppercase(locale)
            val requiredUpper = codename.uppercase(locale)
            upper.compareTo(requiredUpper) >= 0
        } else {
            false
        }
    }

    private object ExtensionVersions {
        @DoNotInline
        @RequiresApi(Build.VERSION_CODES.R)
        fun getExtensionVersion(extension: Int): Int {
            return SdkExtensions.getExtensionVersion(extension)
        }
    }
}
