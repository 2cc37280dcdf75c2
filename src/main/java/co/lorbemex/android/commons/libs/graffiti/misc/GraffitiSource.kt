package co.lorbemex.android.commons.libs.graffiti.misc

import android.net.Uri

/**
 * First step of a Graffiti request: where the image comes from (URL, file path or Uri).
 */
interface GraffitiSource {
    fun from(source: String?): GraffitiChaining

    fun from(uri: Uri?): GraffitiChaining
}
