/*
 * Completes pre-session smart actions and sends their results, media and verification requests to
 * the API, using shared dependencies and the current communication held in this object.
 * completeAction takes the per-type instance from SmartActionsFactory, updates it, persists it
 * through SmartActionManager, and then notifies the presenter and marks push events ready. The
 * send methods pass the repository and API manager to SmartActionHelper or call the API directly,
 * targeting the current communication. sendMedia uploads first and may then call completeAction
 * for photos or videos, so both paths share one completion step.
 */
package co.lorbemex.android.smartaction.helper

import co.lorbemex.android.api.request.SendTextRequest
import co.lorbemex.android.api.request.VerifyRequest
import co.lorbemex.android.app.loadingstate.ChannelType
import co.lorbemex.android.clean.presentation.psa.PsaPresenter
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.data.constant.CommunicationType
import co.lorbemex.android.smartaction.data.SmartActionType
import co.lorbemex.android.smartaction.factory.SmartActionsFactory
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.smartaction.presession.PhotoPreSessionSmartAction
import co.lorbemex.android.smartaction.presession.TextPreSessionSmartAction
import co.lorbemex.android.smartaction.presession.VerificationPreSessionSmartAction
import co.lorbemex.android.smartaction.presession.VideoPreSessionSmartAction
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.model.Communication
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.service.common.MediaUploader

/**
 * SmartActionResultsDelegate
 * - complete actions
 * - send results to the api
 * - holds the static dependencies used by these calls
 */
internal object SmartActionResultsDelegate {
    /**
     * These lateinit dependencies must be assigned before any send method runs; reading one
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var localRepository: LocalRepository
    lateinit var apiManager: ApiManager
    lateinit var mediaUploader: MediaUploader
    /**
     * The communication that sendText, sendMedia and sendVerification target; while it is null,
     * sendText and sendVerification return without a call and sendMedia only logs a warning.
     */
    var communication: Communication? = null

    /**
     * Marks the action of the given type finished and persists it; for TEXT, resultData is the
     * stored text, while the other types ignore it.
     */
    fun completeAction(type: SmartActionType, resultData: String?, presenter: PsaPresenter?) {
        when (type) {
            SmartActionType.VERIFICATION -> {
                val smartAction =
                    SmartActionsFactory.getInstance(VerificationPreSessionSmartAction::class.java)
                smartAction.apply {
                    isCompleted = true
                    markVerified()
                    status = "finished"
                    // End time is the current UTC timestamp, taken at the moment of completion.
                    endedAt = SmartActionHelper.getCurrentUtcTimestamp()
                }
                SmartActionManager.persistSmartAction(smartAction)
            }
            SmartActionType.TEXT -> {
                val smartAction =
                    SmartActionsFactory.getInstance(TextPreSessionSmartAction::class.java)
                smartAction.apply {
                    // Because apply is inline, this return leaves completeAction itself, so a null
                    // resultData skips persisting, the presenter update and the push-ready step.
                    text = resultData ?: return
                    isCompleted = true
                    status = "finished"
                    endedAt = SmartActionHelper.getCurrentUtcTimestamp()
                }
                SmartActionManager.persistSmartAction(smartAction)
            }
            SmartActionType.PHOTO -> {
                val smartAction =
                    SmartActionsFactory.getInstance(PhotoPreSessionSmartAction::class.java)
                smartAction.apply {
                    // Photo and video only get an end timestamp here; their completion flag and
                    // status are left as they already are.
                    endedAt = SmartActionHelper.getCurrentUtcTimestamp()
                }
                SmartActionManager.persistSmartAction(smartAction)
            }
            SmartActionType.VIDEO -> {
                val smartAction =
                    SmartActionsFactory.getInstance(VideoPreSessionSmartAction::class.java)
                smartAction.apply {
                    endedAt = SmartActionHelper.getCurrentUtcTimestamp()
                }
                SmartActionManager.persistSmartAction(smartAction)
            }
            else -> {
                // Unsupported types return here, so the presenter and push-event steps below run
                // only for the four handled types.
                Logger.w("Smart action type not supported: $type")
                return
            }
        }

        // Reached only after a successful persist, and for TEXT only when resultData was non-null.
        presenter?.updateSmartAction(type, true)
        SmartActionManager.markPushEventsReady()
    }

    fun sendResult(caseId: String, type: String) {
        SmartActionHelper.sendSmartActionStatus(
            apiManager,
            localRepository,
            caseId,
            type
        )
    }

    fun sendMessage(message: String, status: String?) {
        // A null status means no request is sent; otherwise status is passed as the media URL
        // together with the message.
        val mediaUrl = status ?: return
        SmartActionHelper.sendPreSessionStatus(
            apiManager,
            localRepository,
            message,
            mediaUrl,
            0
        )
    }

    fun sendText(resultData: String) {
        val commObj = communication ?: return
        val type = commObj.communicationType
        // A stored id of zero or below is sent as null, so the request carries no action id; for
        // example, 0 gives null and 42 gives 42.
        val actionId = if (localRepository.ongoingSmartActionId > 0)
            localRepository.ongoingSmartActionId
        else null
        val body = SendTextRequest(
            text = resultData,
            smartActionId = actionId
        )
        // The API response is handled by a new SendTextCallback.
        apiManager.sendText(type, commObj.id, body, SendTextCallback())
    }

    fun sendMedia(mediaType: MediaFile.Type?, fromOtp: Boolean, presenter: PsaPresenter?) {
        val commObj = communication
        if (commObj != null) {
            // With a communication present, a null mediaType returns here before the completion
            // check.
            mediaType ?: return
            // Unlike sendText and sendVerification, the raw id is passed on even when it is zero
            // or below.
            val actionId = localRepository.ongoingSmartActionId

            mediaUploader.uploadMedia(commObj, mediaType, actionId)
        } else {
            Logger.w("No ongoing communication but tried to send %s", mediaType)
        }

        // This check runs even when no communication exists and nothing was uploaded, because the
        // else branch above only logs.
        if (!fromOtp && presenter != null &&
            (SmartActionManager.communicationType == CommunicationType.Chat ||
                    SmartActionManager.communicationType == CommunicationType.IncomingCall ||
                    SmartActionManager.channelType == ChannelType.ChannelEmail) &&
            mediaType != null
        ) {
            // Only Photo and Video map to an action type; any other media type yields null and
            // nothing is completed.
            val type = when (mediaType) {
                MediaFile.Type.Photo -> SmartActionType.PHOTO
                MediaFile.Type.Video -> SmartActionType.VIDEO
                else -> null
            }
            if (type != null) {
                completeAction(type, null, presenter)
            }
        }
    }

    fun sendVerification() {
        val commObj = communication ?: return
        val type = commObj.communicationType
        // Same rule as in sendText: an id of zero or below becomes null in the VerifyRequest.
        val actionId = if (localRepository.ongoingSmartActionId > 0)
            localRepository.ongoingSmartActionId
        else null
        // The API response is handled by a new VerificationCallback.
        apiManager.verifyCall(type, commObj.id, VerifyRequest(actionId), VerificationCallback())
    }
}
