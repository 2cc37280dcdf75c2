package co.lorbemex.android.common.util

import android.os.Build
import co.lorbemex.android.UjetEventType
import co.lorbemex.android.UjetVersion
import co.lorbemex.android.app.common.SessionEventData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Builds the data of the events the SDK reports to the host app's event listener.
 */
object EventNotificationDataHelper {

    /**
     * Puts what every event carries: when it happened, the SDK version and the device.
     */
    @JvmStatic
    fun putEventNotificationData(dataMap: MutableMap<String, Any?>) {
        dataMap["timestamp"] = timestamp()
        dataMap["sdk_version"] = UjetVersion.BUILD
        dataMap["device_model"] = Build.MODEL
        dataMap["device_version"] = Build.VERSION.RELEASE
    }

    /**
     * The data of a [type] event of a session of [communicationType] ("chat" or "call").
     */
    @JvmStatic
    fun createEventData(type: UjetEventType, communicationType: String): HashMap<String, Any?> {
        val data = HashMap<String, Any?>()
        putEventNotificationData(data)
        data["event_name"] = type.value
        data["type"] = communicationType
        return data
    }

    /**
     * The data of a [type] event for a link the user opened.
     */
    @JvmStatic
    fun generateLinkClickedEventData(type: UjetEventType, link: String): HashMap<String, String> {
        val data = HashMap<String, String>()
        data["event_name"] = type.value
        data["link"] = link
        data["timestamp"] = timestamp()
        data["sdk_version"] = UjetVersion.BUILD
        data["device_model"] = Build.MODEL
        data["device_version"] = Build.VERSION.RELEASE
        return data
    }

    /**
     * The data of a [type] event (session created or ended) of the session [data] describes.
     */
    @JvmStatic
    fun createSessionEvent(type: UjetEventType, data: SessionEventData): HashMap<String, Any?> {
        val event = HashMap<String, Any?>()
        putEventNotificationData(event)
        event["event_name"] = type.value
        event["type"] = data.type
        event["session_id"] = data.sessionId
        event["menu_id"] = data.menuData.id
        event["menu_name"] = data.menuData.name
        event["menu_path"] = data.menuData.path
        data.menuData.key?.let { event["menu_key"] = it }
        data.endUserIdentifier?.let { event["end_user_identifier"] = it }
        data.agentName?.let { event["agent_name"] = it }
        data.endReason?.let { event["end_reason"] = it }
        data.duration?.let { event["duration"] = it }
        data.sessionData?.let { event.putAll(it) }
        return event
    }

    /**
     * The data of a [type] event (session resumed) of the session [sessionId].
     */
    @JvmStatic
    fun createResumeSessionEvent(type: UjetEventType, sessionId: String): HashMap<String, Any?> {
        val event = HashMap<String, Any?>()
        putEventNotificationData(event)
        event["event_name"] = type.value
        event["session_id"] = sessionId
        return event
    }

    private fun timestamp(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
}
