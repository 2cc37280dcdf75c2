/*
 * Sends smart-action status and acknowledgement requests through the ApiManager runner, and
 * cancels pre-session smart actions. The type strings "verification", "photo", "text" and "video"
 * select one of the shared per-class instances from SmartActionsFactory; any other string matches
 * no branch and is ignored. sendSmartActionStatus is the entry point for status reports. It sends
 * an in-session PUT while localRepository reports an ongoing agent request, and otherwise defers
 * to sendPreSessionStatus with smartActionId 0. Both senders send nothing unless localRepository
 * has an ongoing communication.
 */
package co.lorbemex.android.smartaction.helper

import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.api.constant.HttpMethod
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.api.request.InSessionStatusRequest
import co.lorbemex.android.api.request.PreSessionStatusRequest
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.smartaction.factory.SmartActionsFactory
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.smartaction.presession.PhotoPreSessionSmartAction
import co.lorbemex.android.smartaction.presession.TextPreSessionSmartAction
import co.lorbemex.android.smartaction.presession.VerificationPreSessionSmartAction
import co.lorbemex.android.smartaction.presession.VideoPreSessionSmartAction
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object SmartActionHelper {

    @JvmStatic
    fun getCurrentUtcTimestamp(): String {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads. Locale.ENGLISH keeps the output in ASCII digits whatever the device locale is.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
        // The trailing 'Z' is only a literal, so the zone must be set to UTC for the text to match
        // it; otherwise the device's default zone would be used.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    @JvmStatic
    fun notifySmartActionReceived(apiManager: ApiManager, communicationType: String, commId: Int, smartActionId: Int) {
        // Sends a PUT with no body to the communication's smart action "notified" path; the
        // response is decoded as a Map and handed to the callback.
        val callback = NotifySmartActionReceivedCallback()
        val request = HttpRequest.Builder(apiManager.domain,
                "{commType}/{commId}/smart_actions/{smartActionId}/notified", HttpMethod.Put)
            .addPathParam("commType", communicationType)
            .addPathParam("commId", commId)
            .addPathParam("smartActionId", smartActionId)
            .build()
        // The request is queued rather than run inline, so this method returns before the server
        // replies.
        apiManager.runner.enqueue(request, Map::class.java, callback)
    }

    @JvmStatic
    fun cancelPreSessionSmartAction(type: String) {
        // Verification and text actions are marked canceled only by setting status, while photo
        // and video actions go through cancel(null). Every branch then persists the action.
        // Because the factory hands out shared instances, the change is seen by any caller still
        // holding the same action.
        when (type) {
            "verification" -> {
                val action = SmartActionsFactory
                        .getInstance(VerificationPreSessionSmartAction::class.java)
                action.status = "canceled"
                SmartActionManager.saveSmartAction(action)
            }
            "photo" -> {
                val action = SmartActionsFactory
                        .getInstance(PhotoPreSessionSmartAction::class.java)
                action.cancel(null)
                SmartActionManager.saveSmartAction(action)

            }
            "text" -> {
                val action = SmartActionsFactory
                        .getInstance(TextPreSessionSmartAction::class.java)
                action.status = "canceled"
                SmartActionManager.saveSmartAction(action)

            }
            "video" -> {
                val action = SmartActionsFactory
                        .getInstance(VideoPreSessionSmartAction::class.java)
                action.cancel(null)
                SmartActionManager.saveSmartAction(action)

            }
        }
    }

    @JvmStatic
    fun sendPreSessionStatus(apiManager: ApiManager, localRepository: LocalRepository, type: String?, status: String, smartActionId: Int) {
        // Without an ongoing communication there is no commType or commId for the path, so nothing
        // is sent.
        val communication = localRepository.ongoingCommunication
        if (communication != null) {
            val commType = communication.communicationType
            val commId = communication.id
            var notifiedAt: String? = null
            if (type != null) {
                // A type outside the four known strings leaves notifiedAt null, which skips the
                // request below exactly as a null type does.
                when (type) {
                    "verification" -> notifiedAt = SmartActionsFactory
                            .getInstance(VerificationPreSessionSmartAction::class.java).notifiedAt
                    "photo" -> notifiedAt = SmartActionsFactory
                            .getInstance(PhotoPreSessionSmartAction::class.java).notifiedAt
                    "text" -> notifiedAt = SmartActionsFactory
                            .getInstance(TextPreSessionSmartAction::class.java).notifiedAt
                    "video" -> notifiedAt = SmartActionsFactory
                            .getInstance(VideoPreSessionSmartAction::class.java).notifiedAt
                }

                // Only an action that has been notified is reported. endedAt is read from the same
                // instance and may still be null if the action has not finished.
                if (notifiedAt != null) {
                    var endedAt: String? = null
                    when (type) {
                        "verification" -> endedAt = SmartActionsFactory
                                .getInstance(VerificationPreSessionSmartAction::class.java).endedAt
                        "photo" -> endedAt = SmartActionsFactory
                                .getInstance(PhotoPreSessionSmartAction::class.java).endedAt
                        "text" -> endedAt = SmartActionsFactory
                                .getInstance(TextPreSessionSmartAction::class.java).endedAt
                        "video" -> endedAt = SmartActionsFactory
                                .getInstance(VideoPreSessionSmartAction::class.java).endedAt
                    }

                    // The flag sent is the negation of SmartActionManager.pendingPhotoRequest.
                    val pendingPhotoRequest = !SmartActionManager.pendingPhotoRequest
                    // The Data object is built from the request's own inner class and attached
                    // through setPreSessionData before the request is serialized.
                    val request = PreSessionStatusRequest()
                    PreSessionStatusRequest.setPreSessionData(
                        request,
                        request.Data(type, notifiedAt, endedAt, pendingPhotoRequest, smartActionId, status)
                    )
                    val callback = SendPreSessionStatusCallback()
                    val builder = HttpRequest.Builder(apiManager.domain,
                            "{commType}/{commId}/pre_session_smart_action", HttpMethod.Post)
                        .addPathParam("commType", commType)
                        .addPathParam("commId", commId)
                    // The body is set on the builder after the path parameters and before build(),
                    // so the built request carries the serialized JSON with a matching
                    // Content-Type header.
                    builder.body = apiManager.serializer.serialize(request)
                    builder.addHeader("Content-Type", "application/json; charset=UTF-8")
                    apiManager.runner.enqueue(builder.build(), Map::class.java, callback)
                }
            }
        }
    }

    @JvmStatic
    fun sendSmartActionStatus(apiManager: ApiManager, localRepository: LocalRepository, type: String?, status: String) {
        // In this branch the type parameter is unused, and the smart action id comes from
        // localRepository.ongoingSmartActionId.
        if (localRepository.isOngoingSmartActionAgentRequest) {
            val communication = localRepository.ongoingCommunication
            if (communication != null) {
                val commType = communication.communicationType
                val commId = communication.id
                val ongoingSmartActionId = localRepository.ongoingSmartActionId
                val request = InSessionStatusRequest(status)
                // The callback is given the communication, the smart action id and the status, so
                // it has the context of the request it handles.
                val callback =
                    SendInSessionStatusCallback(commType, commId, ongoingSmartActionId, status)
                val builder = HttpRequest.Builder(apiManager.domain,
                        "{commType}/{commId}/smart_actions/{smartActionId}", HttpMethod.Put)
                    .addPathParam("commType", commType)
                    .addPathParam("commId", commId)
                    .addPathParam("smartActionId", ongoingSmartActionId)
                builder.body = apiManager.serializer.serialize(request)
                builder.addHeader("Content-Type", "application/json; charset=UTF-8")
                apiManager.runner.enqueue(builder.build(), Map::class.java, callback)
            }
        } else {
            // The pre-session path is called with smartActionId 0, so the Data sent carries 0 as
            // its id.
            sendPreSessionStatus(apiManager, localRepository, type, status, 0)
        }
    }

}
