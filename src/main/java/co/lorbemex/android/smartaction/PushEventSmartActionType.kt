package co.lorbemex.android.smartaction

import co.lorbemex.android.push.PushEvent

/**
 * The push notification type of this push, read from "ujet_noti_type" or, when that key is
 * absent, "noti_type". Smart action types are matched against it.
 */
internal fun PushEvent.getSmartActionType(): String? =
    (eventData["ujet_noti_type"] ?: eventData["noti_type"]) as? String
