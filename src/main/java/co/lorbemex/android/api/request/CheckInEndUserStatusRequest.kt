package co.lorbemex.android.api.request

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * Body that reports whether the widget is minimized and whether the tab is inactive. Either flag
 * may be left null.
 */
internal data class CheckInEndUserStatusRequest(
    @SerializedName("widget_minimized")
    val widgetMinimized: Boolean? = null,
    @SerializedName("tab_inactive")
    val tabInactive: Boolean? = null
)
