/*
 * Coordinates smart actions: pre-session ones (verification, photo, video, text), whose state
 * lives in shared factory instances and is cached as one JSON file each under cacheDirectory, and
 * in-session ones that arrive by push or are started by the user. initializePushEvents collects
 * events from a lazily created provider inside a lifecycle coroutine and passes each one to
 * handlePushEvent. That method records the action as ongoing in localRepository, acknowledges it
 * to the server, then either runs it directly when the listener's UI is hidden or defers to
 * showSmartAction, which weighs the keyguard state, open media dialogs and the unlock prompt.
 * sendPendingResults later forwards completed results or statuses through
 * SmartActionResultsDelegate, at most once until clearPendingSmartActions resets the sent flag.
 * The lateinit fields must be assigned before these methods run, and inCallDialogShown links
 * showUnlockPrompt, showSmartAction and the prompt's dismiss callback.
 */
package co.lorbemex.android.smartaction.manager

import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleCoroutineScope
import co.lorbemex.android.R
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.app.common.BaseDialogFragment
import co.lorbemex.android.app.error.AlertDialogFragment
import co.lorbemex.android.app.loadingstate.ChannelType
import co.lorbemex.android.clean.entity.psa.PreSessionSmartActionSetting
import co.lorbemex.android.common.util.ApplicationUtil
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.commons.libs.uson.Uson
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.constant.CommunicationType
import co.lorbemex.android.data.model.Communication
import co.lorbemex.android.data.repository.UploadRepository
import co.lorbemex.android.extensions.addIfTrue
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.UjetInternal
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.modulemanager.entrypoints.cobrowse.Cobrowse
import co.lorbemex.android.service.common.MediaUploader
import co.lorbemex.android.smartaction.MediaResultsListener
import co.lorbemex.android.smartaction.PreSessionSmartAction
import co.lorbemex.android.smartaction.SmartActionListener
import co.lorbemex.android.smartaction.SmartActionPushEvent
import co.lorbemex.android.smartaction.SmartActionPushEventProvider
import co.lorbemex.android.smartaction.SmartActionPushEventProviderImpl
import co.lorbemex.android.smartaction.data.SmartActionType
import co.lorbemex.android.smartaction.domain.MediaMetadata
import co.lorbemex.android.smartaction.factory.SmartActionsFactory
import co.lorbemex.android.smartaction.helper.SmartActionHelper
import co.lorbemex.android.smartaction.helper.SmartActionResultCallback
import co.lorbemex.android.smartaction.helper.SmartActionResultsDelegate
import co.lorbemex.android.smartaction.insession.PhotoSmartAction
import co.lorbemex.android.smartaction.insession.SelectPhotoFromLibrarySmartAction
import co.lorbemex.android.smartaction.insession.TakePhotoSmartAction
import co.lorbemex.android.smartaction.presession.PhotoPreSessionSmartAction
import co.lorbemex.android.smartaction.presession.TextPreSessionSmartAction
import co.lorbemex.android.smartaction.presession.VerificationPreSessionSmartAction
import co.lorbemex.android.smartaction.presession.VideoPreSessionSmartAction
import co.lorbemex.android.smartaction.routers.SmartActionRouter
import co.lorbemex.android.smartaction.ui.cobrowse.CoBrowseUI
import co.lorbemex.android.smartaction.ui.photo.selected.PhotoSelectedDialogFragment
import co.lorbemex.android.smartaction.ui.photo.source.PhotoSourceDialogFragment
import co.lorbemex.android.smartaction.ui.screenshot.confirm.ScreenshotConfirmDialogFragment
import co.lorbemex.android.smartaction.ui.screenshot.preview.ScreenshotPreviewDialogFragment
import co.lorbemex.android.smartaction.ui.text.TextRequestDialogFragment
import co.lorbemex.android.smartaction.ui.verification.BiometricsVerification
import co.lorbemex.android.smartaction.ui.video.preview.VideoPreviewDialogFragment
import co.lorbemex.android.smartaction.ui.video.source.VideoSourceDialogFragment
import com.google.android.material.button.MaterialButton
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.launch

internal object SmartActionManager {

    /**
     * Reading any lateinit field here before it is assigned throws
     * UninitializedPropertyAccessException, so the owner must set localRepository, apiManager,
     * smartActionsFactory, uploadRepository and cacheDirectory before calling methods that use
     * them.
     */
    lateinit var localRepository: LocalRepository
    lateinit var apiManager: ApiManager
    /**
     * When null, saveInputText and clearInputText quietly do nothing because of the safe calls.
     */
    var sharedPreferences: SharedPreferences? = null
    /**
     * Set by initializePushEvents and cleared by release; while null, handlePushEvent treats the
     * UI as not visible and runs actions directly.
     */
    var smartActionListener: SmartActionListener? = null
    /**
     * Receives each enabled action's type and completion flag from notifyResultCallbacks.
     */
    var resultCallback: SmartActionResultCallback? = null
    /**
     * Holds at most one pending delayed return; delayReturnToUjet replaces it and release cancels
     * it.
     */
    var timer: Timer? = null
    lateinit var smartActionsFactory: SmartActionsFactory
    lateinit var uploadRepository: UploadRepository
    var mediaResultsListener: MediaResultsListener? = null

    var pendingPhotoRequest: Boolean = false
    /**
     * True from the moment showUnlockPrompt shows its alert until the alert's dismiss callback or
     * showSmartAction clears it; while true, showUnlockPrompt returns early and showSmartAction
     * only waits for the unlock.
     */
    private var inCallDialogShown: Boolean = false
    /**
     * Each pre-session action is cached here in a file named by its label, written by
     * saveSmartAction and read by loadSmartActionOrNull.
     */
    lateinit var cacheDirectory: File
    /**
     * Last channel seen, from a push event, startSmartAction or updateCoBrowseButtonVisibility;
     * Chat maps the acknowledgement path to "chats", and every other value, null included, maps it
     * to "calls".
     */
    var communicationType: CommunicationType? = null

    /**
     * Set to true only by markPushEventsReady and never reset within this object.
     */
    var pushEventsReady: Boolean = false
    /**
     * The provider is built on the first delegate read inside the coroutine in
     * initializePushEvents and reused afterwards, so repeated initialization collects from the
     * same provider instance.
     */
    private val pushEventProviderLazy =
        lazy { createPushEventProvider() }

    private val uson = Uson.getInstance()
    /**
     * Replaced as a whole by updateEnabledTypes; notifyResultCallbacks reports only actions whose
     * type is listed here.
     */
    var enabledSmartActionTypes: ArrayList<SmartActionType> = arrayListOf()
    val smartActionIds = hashSetOf<SmartActionType>()

    /** Current channel type the smart action is being used for. */
    var channelType = ChannelType.ChannelNone

    /**
     * Get a smart action title to show in the UI.
     *
     * @param type smart action type.
     * @return smart action title.
     */
    fun getSmartActionTitle(type: SmartActionType): String? {
        // Each branch reads the shared instance of the matching pre-session class, so the title is
        // whatever applyPreSessionSettings or loadSmartActionOrNull last stored; types with no
        // pre-session class, such as SCREENSHOT or COBROWSE, give null.
        return when (type) {
            SmartActionType.VERIFICATION -> SmartActionsFactory.getInstance(VerificationPreSessionSmartAction::class.java).title
            SmartActionType.PHOTO -> SmartActionsFactory.getInstance(PhotoPreSessionSmartAction::class.java).title
            SmartActionType.TEXT -> SmartActionsFactory.getInstance(TextPreSessionSmartAction::class.java).title
            SmartActionType.VIDEO -> SmartActionsFactory.getInstance(VideoPreSessionSmartAction::class.java).title
            else -> null
        }
    }

    /**
     * Get a smart action message to show in the UI.
     *
     * @param type smart action type.
     * @return smart action message.
     */
    fun getSmartActionMessage(type: SmartActionType): String? {
        // Same mapping as getSmartActionTitle, but returns the description stored on the shared
        // instance.
        return when (type) {
            SmartActionType.VERIFICATION -> SmartActionsFactory.getInstance(VerificationPreSessionSmartAction::class.java).description
            SmartActionType.PHOTO -> SmartActionsFactory.getInstance(PhotoPreSessionSmartAction::class.java).description
            SmartActionType.TEXT -> SmartActionsFactory.getInstance(TextPreSessionSmartAction::class.java).description
            SmartActionType.VIDEO -> SmartActionsFactory.getInstance(VideoPreSessionSmartAction::class.java).description
            else -> null
        }
    }

    /**
     * A new list is built on every read, Selected entries first and then Pending, so adding to or
     * removing from the result leaves the repository's contents unchanged.
     */
    val pendingMedia: ArrayList<MediaFile>
        get() = ArrayList<MediaFile>().apply {
            addAll(uploadRepository.filterByStatus(MediaFile.Status.Selected))
            addAll(uploadRepository.filterByStatus(MediaFile.Status.Pending))
        }

    fun markPushEventsReady() {
        pushEventsReady = true
    }

    fun createPushEventProvider(): SmartActionPushEventProvider = SmartActionPushEventProviderImpl()

    fun notifyResultCallbacks() {
        // With an empty enabled list, or a null resultCallback, no callback is made.
        getSmartActionsOfTypes(enabledSmartActionTypes).forEach {
            resultCallback?.updateSmartAction(it.getType(), it.isCompleted)
        }
    }

    /**
     * For PHOTO, a single file is moved out of the upload repository by its local id; for VIDEO,
     * every Selected video is handed over and left in the repository; other types are ignored.
     */
    fun attachMediaToAction(smartActionType: SmartActionType, mediaId: Int) {
        when (smartActionType) {
            SmartActionType.PHOTO -> {
                // A null result, meaning no media with that local id, skips the attach entirely.
                uploadRepository.removeByLocalId(mediaId)?.let {
                    val photoAction: PhotoPreSessionSmartAction =
                        SmartActionsFactory.getInstance(PhotoPreSessionSmartAction::class.java)
                    photoAction.addSelectedMedia(listOf(it))
                }
            }
            SmartActionType.VIDEO -> {
                val videoAction: VideoPreSessionSmartAction =
                    SmartActionsFactory.getInstance(VideoPreSessionSmartAction::class.java)
                // The videos are only read here, not removed, so calling this again hands the same
                // entries over again.
                val videos =
                    uploadRepository.filterByStatusAndType(MediaFile.Status.Selected, MediaFile.Type.Video)
                videoAction.addSelectedMedia(videos)
            }
            else -> {}
        }
    }

    fun onMediaUploaded(type: MediaFile.Type?, selected: Boolean, mediaFile: MediaFile) {
        // Uploads that finish while no pre-session action is ongoing are ignored and leave the
        // cached actions untouched.
        if (!localRepository.isOngoingPsa()) return

        val metadata = MediaMetadata().apply {
            this.selected = selected
            filePath = mediaFile.filename
            thumbnailPath = mediaFile.thumbnailFilename
        }

        when (type) {
            MediaFile.Type.Photo -> {
                val photoAction = SmartActionsFactory.getInstance(PhotoPreSessionSmartAction::class.java)
                // The list is read, extended and written back through the setter, then the action
                // is marked completed and persisted so that its cache file includes the new entry.
                val images = photoAction.images
                images.add(metadata)
                photoAction.images = images
                photoAction.isCompleted = true
                saveSmartAction(photoAction)
            }
            MediaFile.Type.Video -> {
                val videoAction = SmartActionsFactory.getInstance(VideoPreSessionSmartAction::class.java)
                // Same read, append and write-back sequence as the photo branch, applied to the
                // video action's list.
                val videos = videoAction.videos
                videos.add(metadata)
                videoAction.videos = videos
                videoAction.isCompleted = true
                saveSmartAction(videoAction)
            }
            else -> {
                // Do nothing
            }
        }
    }

    /**
     * Drops uncommitted media, clears the sent flag so that sendPendingResults can run again, then
     * calls performAction on every registered pre-session action.
     */
    fun clearPendingSmartActions() {
        uploadRepository.removeByStatus(MediaFile.Status.Selected)
        uploadRepository.removeByStatus(MediaFile.Status.Pending)

        localRepository.setPendingPsaResultsSent(false)

        val smartActions = smartActionsFactory.smartActionsByClass.values
        smartActions.forEach { smartAction ->
            smartAction.performAction()
        }
    }

    fun saveSmartAction(action: PreSessionSmartAction) {
        try {
            // The file name is the action's label, so each action overwrites its own single cache
            // file on every save.
            val file = File(cacheDirectory, action.label)
            val json = uson.toJson(action)
            FileWriter(file).apply {
                write(json)
                flush()
                close()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * While an agent request is ongoing, the id is reported back as "canceled"; otherwise it is
     * cancelled as a pre-session action.
     */
    fun completeSmartAction(smartActionId: String) {
        if (SmartActionResultsDelegate.localRepository.isOngoingSmartActionAgentRequest()) {
            SmartActionResultsDelegate.sendResult(smartActionId, "canceled")
        } else {
            SmartActionHelper.cancelPreSessionSmartAction(smartActionId)
        }
    }

    /**
     * Returns the text held by the shared text action, which is null when nothing has been entered
     * or loaded.
     */
    fun getTextInput(): String? {
        val action: TextPreSessionSmartAction =
            SmartActionsFactory.getInstance(TextPreSessionSmartAction::class.java)

        return action.text
    }

    /**
     * Reports the verification action's isVerified flag, not whether verification is enabled in
     * the settings.
     */
    fun isVerificationEnabled(): Boolean {
        val action: VerificationPreSessionSmartAction =
            SmartActionsFactory.getInstance(VerificationPreSessionSmartAction::class.java)

        return action.isVerified
    }

    fun clearInputText() {
        // Uses the same "input_text" key that saveInputText writes.
        sharedPreferences?.edit()?.remove("input_text")?.apply()
    }

    fun showUnlockPrompt(
        context: Context,
        fragmentManager: FragmentManager,
        type: SmartActionType
    ) {
        val inCallFragment = fragmentManager.findFragmentByTag("InCallFragment")
        // The prompt is shown only over an added fragment tagged "InCallFragment", and only once
        // until inCallDialogShown is cleared.
        if (inCallFragment?.isAdded != true || inCallDialogShown) return

        // Set before the dialog is shown so that a second call made while this prompt is still up
        // returns early.
        inCallDialogShown = true

        val messageRes = when (type) {
            SmartActionType.VERIFICATION -> R.string.ujet_push_verify
            SmartActionType.PHOTO -> R.string.ujet_push_photo_request
            SmartActionType.SCREENSHOT -> R.string.ujet_push_screenshot_request
            SmartActionType.VIDEO -> R.string.ujet_push_video_request
            SmartActionType.TEXT -> R.string.ujet_push_text_request
            else -> null
        }

        // A type with no request message, for example COBROWSE, falls back to the bare unlock
        // text.
        val message = if (messageRes == null) {
            // Only a safe guard
            context.getString(R.string.ujet_common_unlock_phone)
        } else {
            context.getString(messageRes).run {
                // Below API 26 the request message and the unlock sentence are joined as "message.
                // unlock text"; on API 26 and later the request message is shown alone.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    String.format("%s. %s", this, context.getString(R.string.ujet_common_unlock_phone))
                } else {
                    this
                }
            }
        }
        // The "AlertDialogFragment" tag is the one routeOngoingSmartAction looks up to dismiss
        // this prompt after routing.
        AlertDialogFragment.newInstance("InCallFragment", 2, message, false)
            .apply {
                onDismissCallback = { onUnlockDialogDismissed() }
            }
            .show(fragmentManager, "AlertDialogFragment")
    }

    /**
     * Both accessors return null when no listener is registered.
     */
    fun getSmartActionView(): View? = smartActionListener?.getView()

    fun getCoBrowseUI(): CoBrowseUI? = smartActionListener?.getCoBrowseUI()

    /** Load a smart action from the cache. */
    @Suppress("SwallowedException")
    fun <T : PreSessionSmartAction> loadSmartActionOrNull(clazz: Class<T>, smartAction: PreSessionSmartAction, cacheFilePath: String): T? {
        // The cached JSON is parsed into clazz, and its enabled, completed, title and description
        // values are copied onto the live smartAction before the parsed copy is returned.
        return try {
            val file = File(cacheDirectory, cacheFilePath)
            @Suppress("TooGenericExceptionCaught")
            val json = try {
                // A missing or unreadable file turns into null JSON here instead of an exception,
                // so the outer catch is reached only by failures from parsing or the property
                // updates.
                val reader = FileReader(file)
                reader.readText().also {
                    reader.close()
                }
            } catch (e: Exception) {
                null
            }
            val cachedAction: T? = uson.fromJson(json, clazz)
            // When no cached action is parsed, the live action is reset to disabled, not
            // completed, and left with no title or description.
            smartAction.isEnabled = cachedAction?.isEnabled ?: false
            smartAction.isCompleted = cachedAction?.isCompleted ?: false
            smartAction.title = cachedAction?.title
            smartAction.description = cachedAction?.description
            cachedAction
        } catch (e: Exception) {
            // The exception message is printed and null returned, so callers cannot tell a failure
            // from an absent cache.
            print(e.message)
            null
        }
    }

    fun clearSmartActionCache(smartAction: PreSessionSmartAction, cacheFilePath: String, images: List<MediaMetadata>?) {
        // Remove cache file
        File(cacheDirectory, cacheFilePath).delete()
        // Refresh runs after the file is gone, so nothing it reads can come from the old cache
        // file.
        smartAction.refresh()

        // Delete selected image files
        images?.toList()
            ?.filter { it.selected == true }
            ?.forEach { image ->
                try {
                    image.filePath?.let { File(it).delete() }
                } catch (e: Exception) {
                    // Do nothing
                }
            }

        // Because saveSmartAction runs after the delete, a cache file exists again afterwards,
        // holding the refreshed, not completed state.
        smartAction.isCompleted = false
        saveSmartAction(smartAction)
    }

    /**
     * Continue the ongoing smart action and dismiss the alert dialog if one is showing.
     */
    fun routeOngoingSmartAction(
        verification: BiometricsVerification,
        fragmentManager: FragmentManager,
        contactManager: Boolean
    ) {
        // No smart action in progress. Nothing to do.
        val ongoingSmartAction: SmartActionType = localRepository.getOngoingSmartAction() ?: return

        // A media dialog blocks re-routing for every type except VERIFICATION, which is blocked instead
        // while its verification is in progress.
        if (ongoingSmartAction != SmartActionType.VERIFICATION && hasMediaFragmentShowing(fragmentManager)) {
            Logger.d("Already the smart action is showing")
            return
        }

        // Verify reentrancy
        if (ongoingSmartAction == SmartActionType.VERIFICATION && verification.verificationInProgress) {
            Logger.d("Already the verify smart action is showing")
            return
        }

        // COBROWSE needs the listener's co-browse UI; without it the method returns before the
        // alert dialog is dismissed.
        if (ongoingSmartAction == SmartActionType.COBROWSE) {
            val ui = getCoBrowseUI() ?: return
            SmartActionRouter.toggleCoBrowse(true, ui)
        } else if (ongoingSmartAction == SmartActionType.SCREENSHOT) {
            SmartActionRouter.showScreenshotConfirm(fragmentManager)
        } else {
            Logger.d("Show %s", ongoingSmartAction.name)
            SmartActionRouter.showSmartAction(
                verification, fragmentManager, ongoingSmartAction, contactManager
            )
        }

        // Dismissing only after routing keeps the unlock prompt up until the action has been
        // shown.
        val alertDialogFragment =
            fragmentManager.findFragmentByTag("AlertDialogFragment") as? AlertDialogFragment
        alertDialogFragment?.dismiss()
    }

    /**
     * The four blocks follow one pattern: the first registered action of each type takes its title
     * and description from the setting, a blank or missing value becomes null, and the result is
     * saved; a null setting clears all eight values, and first() throws NoSuchElementException if
     * the factory lacks one of these types.
     */
    internal fun applyPreSessionSettings(smartActionSetting: PreSessionSmartActionSetting?) {
        val smartActionType = SmartActionType.VERIFICATION
        val smartAction = getSmartActionsOfTypes(listOf(smartActionType)).first()

        smartAction.title =
            smartActionSetting?.verification?.title?.takeIf { it.isNotBlank() }
        smartAction.description =
            smartActionSetting?.verification?.description?.takeIf { it.isNotBlank() }
        saveSmartAction(smartAction)

        val smartActionType2 = SmartActionType.PHOTO
        val smartAction2 = getSmartActionsOfTypes(listOf(smartActionType2)).first()

        smartAction2.title =
            smartActionSetting?.photo?.title?.takeIf { it.isNotBlank() }
        smartAction2.description =
            smartActionSetting?.photo?.description?.takeIf { it.isNotBlank() }
        saveSmartAction(smartAction2)

        val smartActionType3 = SmartActionType.VIDEO
        val smartAction3 = getSmartActionsOfTypes(listOf(smartActionType3)).first()

        smartAction3.title =
            smartActionSetting?.video?.title?.takeIf { it.isNotBlank() }
        smartAction3.description =
            smartActionSetting?.video?.description?.takeIf { it.isNotBlank() }
        saveSmartAction(smartAction3)

        val smartActionType4 = SmartActionType.TEXT
        val smartAction4 = getSmartActionsOfTypes(listOf(smartActionType4)).first()

        smartAction4.title =
            smartActionSetting?.text?.title?.takeIf { it.isNotBlank() }
        smartAction4.description =
            smartActionSetting?.text?.description?.takeIf { it.isNotBlank() }
        saveSmartAction(smartAction4)
    }

    /**
     * The result follows the factory map's value order, not the order of types, and an empty types
     * list gives an empty result.
     */
    fun getSmartActionsOfTypes(types: List<SmartActionType>): ArrayList<PreSessionSmartAction> =
        ArrayList(smartActionsFactory.smartActionsByClass.values
            .filter { it.getType() in types })

    /**
     * Handle a push notification that contains a smart action.
     * This method will execute the smart action if and only if an ongoing push event does not
     * exist.
     */
    fun handlePushEvent(context: Context, event: SmartActionPushEvent) {
        // The event is converted before the ongoing check, so its type is available for the skip
        // message below.
        val smartAction = event.toInSessionAction()
        val smartActionType: SmartActionType = smartAction.getType()

        // Check whether the smart action is already executing
        val ongoingSmartAction = localRepository.getOngoingSmartAction()
        // Example: a PHOTO push arriving while VERIFICATION is ongoing is dropped and is not
        // queued for later.
        if (ongoingSmartAction != null) {
            Logger.d("Skip $smartActionType smart action because $ongoingSmartAction is in progress")
            return
        }

        // Remember the channel for future use
        communicationType = event.communicationType

        // New push event, register ongoing smart action, and execute it
        localRepository.setOngoingSmartAction(
            event.smartActionId,
            smartActionType,
            true
        )

        // Acknowledge the server that the smart action received
        val communicationPath: String =
            if (communicationType === CommunicationType.Chat) "chats" else "calls"
        // The acknowledgement is sent before any UI is shown, so the server hears of receipt even
        // if nothing can be displayed.
        SmartActionHelper.notifySmartActionReceived(
            apiManager, communicationPath, event.communicationId, event.smartActionId)

        // With no listener, or a listener whose UI is hidden, the action runs at once and the
        // method returns; only a visible UI goes on to the toast and showSmartAction path.
        if (smartActionListener?.isVisible() != true) {
            ApplicationUtil.alertByRingerMode(context)

            if (smartActionType === SmartActionType.COBROWSE) {
                // Without a co-browse UI this returns early, so the handled log line is skipped
                // while the action stays registered as ongoing.
                val ui = getCoBrowseUI() ?: return
                SmartActionRouter.toggleCoBrowse(true, ui)
            } else if (smartActionType === SmartActionType.SCREENSHOT) {
                SmartActionRouter.showScreenshotConfirm(smartActionListener?.getFragmentManager())
            } else {
                smartAction.execute(context)
            }

            Logger.e(smartActionType.toString() + " push handled for {" + communicationPath + ", " + event.communicationId + "}")

            return
        }

        // The toast appears only when the event carries a message.
        smartActionListener?.let { listener ->
            val message = event.message ?: return@let
            listener.showToast(message)
        }
        val fragmentManager: FragmentManager? = smartActionListener?.getFragmentManager()

        // With no fragment manager the action stays registered as ongoing but is not shown here.
        if (fragmentManager != null) {
            showSmartAction(context, fragmentManager, smartActionType)
        }
    }

    internal fun initializePushEvents(
        context: Context,
        coroutineScope: LifecycleCoroutineScope,
        listener: SmartActionListener,
        mediaUploadListener: MediaUploader.MediaUploadListener
    ) {
        // When push notifications are disallowed, nothing is set up: the listener stays unchanged
        // and no collection starts.
        if (!Configuration.getInstance().allowsPushNotifications) return

        smartActionListener = listener
        // A new session: an action left over from an earlier one would block every push.
        localRepository.clearOngoingSmartAction()

        // Register upload listener for Pre-Session Smart Actions
        SmartActionResultsDelegate.mediaUploader.apply {
            this.mediaUploadListener = mediaUploadListener
        }

        // Collection lasts until the lifecycle scope is cancelled; null events are skipped and the
        // rest are handled one by one in arrival order.
        coroutineScope.launch {
            val smartActionPushEventProvider: SmartActionPushEventProvider by pushEventProviderLazy

            smartActionPushEventProvider
                .smartActionEvents
                .collect { event ->
                    event ?: return@collect
                    handlePushEvent(context, event)
                }
        }
    }

    /**
     * Three cases are checked in order: a media dialog already open, an unlock prompt already up,
     * and neither; this method dismisses dialogs and shows the prompt but never executes the
     * action.
     */
    fun showSmartAction(
        context: Context,
        fragmentManager: FragmentManager,
        smartActionType: SmartActionType
    ) {
        // Abort for ongoing screenshot media operation
        if (hasMediaFragmentShowing(fragmentManager)) {
            // Locked with a media dialog open: the top-most media dialog is closed and the unlock
            // prompt is shown in its place; unlocked, the open dialog is left as it is.
            if (isKeyguardLocked(context)) {
                // Dismiss the top-most media dialog before showing the unlock prompt
                if (hasMediaFragmentShowing(fragmentManager)) {
                    val fragments = fragmentManager.fragments
                    if (fragments.size != 0) {
                        // Only the last fragment in the list is considered, so a media dialog
                        // lower in the stack stays open.
                        val fragment = fragments[fragments.size - 1]
                        // The dismiss happens through the BaseDialogFragment cast, so a matching
                        // dialog of another type would be left open.
                        if (fragment is PhotoSourceDialogFragment ||
                            fragment is PhotoSelectedDialogFragment ||
                            fragment is ScreenshotConfirmDialogFragment ||
                            fragment is ScreenshotPreviewDialogFragment ||
                            fragment is VideoSourceDialogFragment ||
                            fragment is VideoPreviewDialogFragment ||
                            fragment is TextRequestDialogFragment) {
                            (fragment as? BaseDialogFragment)?.dismissAllowingStateLoss()
                        }
                    }
                }
                showUnlockPrompt(context, fragmentManager, smartActionType)
                ApplicationUtil.alertByRingerMode(context)
                Logger.d("Dismiss smart action and show unlock screen: %s", smartActionType.name)
            } else {
                Logger.d("Already the smart action is showing")
            }
            return
        }

        // Only collapse the dialog, but do NOT execute the smart action twice.
        if (inCallDialogShown) {
            // Once the device is unlocked while the prompt is up, the flag is cleared, the prompt
            // is closed and the listener is dismissed; while still locked nothing changes.
            if (!isKeyguardLocked(context)) {
                // If the dialog is the unlock screen confirmation, dismiss the dialog.
                val inCallFragment = fragmentManager.findFragmentByTag("InCallFragment")
                if (inCallFragment?.isAdded == true && inCallDialogShown) {
                    inCallDialogShown = false

                    // The prompt is closed only when it is the top-most fragment.
                    fragmentManager.fragments
                        .lastOrNull()
                        .let { it as? AlertDialogFragment }
                        ?.apply {
                            dismissAllowingStateLoss()
                        }
                }
                smartActionListener?.dismiss()
                Logger.d("Dismiss unlock screen confirm and show smart action: %s", smartActionType.name)
            } else {
                Logger.d("Waiting for confirming of screen unlock")
            }
            return
        }

        // Neither dialog is up: a locked device gets the unlock prompt, an unlocked one has the
        // listener dismissed so the action can show.
        if (isKeyguardLocked(context)) {
            showUnlockPrompt(context, fragmentManager, smartActionType)
            ApplicationUtil.alertByRingerMode(context)
            Logger.d("Show unlock screen: %s", smartActionType.name)
        } else {
            // (1) If KeyguardLocked == false
            smartActionListener?.dismiss()
            ApplicationUtil.alertByRingerMode(context)
            Logger.d("Show smart action: %s", smartActionType.name)
        }
    }

    /**
     * The keyguard must be both locked and secure, so a swipe-only lock screen counts as unlocked,
     * and a missing KeyguardManager counts as unlocked too.
     */
    fun isKeyguardLocked(context: Context): Boolean {
        val keyguardManager: KeyguardManager? =
            context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        return keyguardManager != null && keyguardManager.isKeyguardLocked &&
            keyguardManager.isKeyguardSecure
    }

    /**
     * Any of the seven media dialog classes anywhere in the fragment list counts, not only the
     * top-most one.
     */
    fun hasMediaFragmentShowing(fragmentManager: FragmentManager): Boolean {
        val fragments = fragmentManager.fragments
        if (0 == fragments.size) return false

        for (fragment in fragments) {
            if (fragment is PhotoSourceDialogFragment ||
                fragment is PhotoSelectedDialogFragment ||
                fragment is ScreenshotConfirmDialogFragment ||
                fragment is ScreenshotPreviewDialogFragment ||
                fragment is VideoSourceDialogFragment ||
                fragment is VideoPreviewDialogFragment ||
                fragment is TextRequestDialogFragment) {
                return true
            }
        }

        return false
    }

    /**
     * Runs from the unlock prompt's dismiss callback so that a later push can show the prompt
     * again.
     */
    private fun onUnlockDialogDismissed() {
        inCallDialogShown = false
    }

    fun sendPendingResults(communication: Communication?) {
        // The communication is stored even when the method returns early, so later delegate calls
        // use the latest value.
        SmartActionResultsDelegate.communication = communication
        if (communication == null ||
            SmartActionResultsDelegate.localRepository.isOngoingSmartActionAgentRequest()
        ) {
            return
        }

        val pendingPsaResultsSent = SmartActionResultsDelegate.localRepository.isPendingPsaResultsSent()
        // Do not queue pending results more than once
        if (pendingPsaResultsSent) {
            return
        }

        val verificationPreSessionSmartAction =
            SmartActionsFactory.getInstance(VerificationPreSessionSmartAction::class.java)
        // Each of the four actions follows the same rule: completed sends its result, otherwise a
        // non-null status is sent as a message under the action's name, otherwise nothing is sent;
        // for example, a photo action that is not completed and has status "declined" sends
        // ("photo", "declined").
        if (verificationPreSessionSmartAction.isCompleted) {
            SmartActionResultsDelegate.sendVerification()
        } else if (verificationPreSessionSmartAction.status != null) {
            SmartActionResultsDelegate.sendMessage("verification", verificationPreSessionSmartAction.status)
        }

        val photoPreSessionSmartAction =
            SmartActionsFactory.getInstance(PhotoPreSessionSmartAction::class.java)
        if (photoPreSessionSmartAction.isCompleted) {
            // Completed photos are uploaded under the ongoing smart action id rather than sent as
            // a message.
            SmartActionResultsDelegate.communication?.let { communication ->
                SmartActionResultsDelegate.mediaUploader.uploadMedia(
                    communication, MediaFile.Type.Photo, SmartActionResultsDelegate.localRepository.getOngoingSmartActionId()
                )
            }
        } else if (photoPreSessionSmartAction.status != null) {
            SmartActionResultsDelegate.sendMessage("photo", photoPreSessionSmartAction.status)
        }

        val videoPreSessionSmartAction =
            SmartActionsFactory.getInstance(VideoPreSessionSmartAction::class.java)
        if (videoPreSessionSmartAction.isCompleted) {
            SmartActionResultsDelegate.communication?.let { communication ->
                SmartActionResultsDelegate.mediaUploader.uploadMedia(
                    communication,
                    MediaFile.Type.Video,
                    SmartActionResultsDelegate.localRepository.getOngoingSmartActionId()
                )
            }
        } else if (videoPreSessionSmartAction.status != null) {
            SmartActionResultsDelegate.sendMessage("video", videoPreSessionSmartAction.status)
        }

        val textPreSessionSmartAction =
            SmartActionsFactory.getInstance(TextPreSessionSmartAction::class.java)
        if (textPreSessionSmartAction.isCompleted) {
            SmartActionResultsDelegate.sendText(textPreSessionSmartAction.text)
        } else if (textPreSessionSmartAction.status != null) {
            SmartActionResultsDelegate.sendMessage("text", textPreSessionSmartAction.status)
        }

        // The flag is set even when nothing was sent, so a later call returns early until
        // clearPendingSmartActions resets it.
        SmartActionResultsDelegate.localRepository.setPendingPsaResultsSent(true)
    }

    fun saveInputText(text: String) {
        sharedPreferences?.edit()?.putString("input_text", text)?.apply()
    }

    /**
     * Same effect as calling saveSmartAction directly.
     */
    fun persistSmartAction(action: PreSessionSmartAction) {
        saveSmartAction(action)
    }

    fun updateEnabledTypes(setting: PreSessionSmartActionSetting?) {
        val types = arrayListOf<SmartActionType>()

        // Types are considered in the fixed order verification, photo, video, text, and the new
        // list replaces the old one instead of being merged into it.
        types
            .addIfTrue(setting?.verification?.enabled, SmartActionType.VERIFICATION)
            .addIfTrue(setting?.photo?.enabled, SmartActionType.PHOTO)
            .addIfTrue(setting?.video?.enabled, SmartActionType.VIDEO)
            .addIfTrue(setting?.text?.enabled, SmartActionType.TEXT)
        enabledSmartActionTypes = types
    }

    /**
     * Perform the corresponding in-session smart action.
     */
    fun startSmartAction(
        context: Context,
        smartActionType: SmartActionType,
        communicationType: CommunicationType
    ) {
        // Remember the channel for future use
        communicationType.let {
            this.communicationType = it
        }

        // The three photo variants register themselves as ongoing with id 0 and no agent request,
        // and only when nothing else is ongoing; otherwise the request is silently ignored.
        // COBROWSE is toggled without confirmation and is never registered as ongoing.
        when (smartActionType) {
            SmartActionType.PHOTO -> {
                val action = PhotoSmartAction(communicationType)

                if (localRepository.getOngoingSmartAction() == null) {
                    // Register the photo as an ongoing smart action, and show the request dialog
                    localRepository.setOngoingSmartAction(
                        0,
                        SmartActionType.PHOTO,
                        false
                    )
                    action.execute(context)
                }
            }
            SmartActionType.SELECT_PHOTO_FROM_LIBRARY -> {
                val action = SelectPhotoFromLibrarySmartAction(communicationType)

                if (localRepository.getOngoingSmartAction() == null) {
                    // Register the photo as an ongoing smart action, and show the request dialog
                    localRepository.setOngoingSmartAction(
                        0,
                        SmartActionType.SELECT_PHOTO_FROM_LIBRARY,
                        false
                    )
                    action.execute(context)
                }
            }
            SmartActionType.TAKE_PHOTO -> {
                val action = TakePhotoSmartAction(communicationType)

                if (localRepository.getOngoingSmartAction() == null) {
                    // Register the photo as an ongoing smart action, and show the request dialog
                    localRepository.setOngoingSmartAction(
                        0,
                        SmartActionType.TAKE_PHOTO,
                        false
                    )
                    action.execute(context)
                }
            }
            SmartActionType.COBROWSE -> {
                val ui = getCoBrowseUI() ?: return
                SmartActionRouter.toggleCoBrowse(isConfirm = false, coBrowseUI = ui)
            }
            else -> {
                // Do nothing
            }
        }
    }

    /**
     * The view is shown only when co-browse is enabled and a session is active; Chat expects a
     * LinearLayout and IncomingCall a MaterialButton, and a missing UI, another channel or a view
     * of the wrong class leaves the view untouched.
     */
    fun updateCoBrowseButtonVisibility(channelType: CommunicationType, buttonView: View, isInSession: Boolean) {
        this.communicationType = channelType
        val ui = getCoBrowseUI()

        if (ui != null) {
            val coBrowseHandler = ui.coBrowseHandler

            val show = Cobrowse.isEnabled() && isInSession

            when (channelType) {
                CommunicationType.Chat -> {
                    val layout = buttonView as? LinearLayout ?: return
                    layout.visibility =  if (show) View.VISIBLE else View.GONE
                }
                CommunicationType.IncomingCall -> {
                    val button = buttonView as? MaterialButton ?: return
                    button.visibility = if (show) View.VISIBLE else View.GONE
                }
                else -> return
            }
        }
    }

    /**
     * Moves the ongoing smart action on to the given step, keeping its id, so that it is routed
     * to that step when the user comes back to UJET.
     */
    fun acquirePushEvent(smartActionType: SmartActionType) {
        // The agent-request flag is carried over unchanged along with the id, so only the type
        // changes.
        localRepository.setOngoingSmartAction(
            localRepository.getOngoingSmartActionId(),
            smartActionType,
            localRepository.isOngoingSmartActionAgentRequest()
        )
    }

    /**
     * Brings UJET back to the front after one second, giving the host app's screen time to show.
     */
    fun delayReturnToUjet() {
        // Cancelling first means rapid calls end in one launch, one second after the last call;
        // the task runs on the Timer's own background thread, not the main thread.
        timer?.cancel()
        timer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    UjetInternal.startUjetActivity()
                }
            }, 1000L)
        }
    }

    /**
     * Drops the listeners and any pending return to UJET when the hosting service goes away.
     */
    fun release() {
        // Cancelling the timer stops a return that has been scheduled but not yet fired.
        timer?.cancel()
        timer = null
        smartActionListener = null
        mediaResultsListener = null
    }

    fun notifyMediaResultsListener() {
        // No-op when no media results listener is registered.
        mediaResultsListener?.onMediaResultsReady()
    }

}
