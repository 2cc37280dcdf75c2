/*
 * Carries an in-app IVR request: a phone number, a menu id that defaults to 1, an optional
 * language, and custom data sent both as a signed string and as an unsigned two-level map.
 */
package co.lorbemex.android.api.request

import co.lorbemex.android.commons.libs.uson.SerializedName

class InAppIvrRequest(
    @field:SerializedName("phone_number")
    private var phoneNumber: String = "",
    @field:SerializedName("menu_id")
    private var menuId: Int = 1,
    @field:SerializedName("lang")
    private var language: String? = null,
    @field:SerializedName("custom_data_signed")
    private var signedCustomData: String? = null,
    @field:SerializedName("custom_data_unsigned")
    private var unsignedCustomData: Map<String, Map<String, Any?>>? = null
)
