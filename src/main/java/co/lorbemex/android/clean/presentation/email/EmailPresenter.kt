package co.lorbemex.android.clean.presentation.email

import co.lorbemex.android.UjetEventType
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.deflectedevent.usecase.SendDeflectedEvent
import co.lorbemex.android.clean.domain.email.usecase.SendEmail
import co.lorbemex.android.clean.domain.enduser.usecase.GetEndUser
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.clean.domain.menu.usecase.GetMenuPath
import co.lorbemex.android.clean.domain.menu.usecase.GetMenus
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenu
import co.lorbemex.android.clean.entity.deflectedevent.DeflectedEventData
import co.lorbemex.android.clean.entity.deflectedevent.DeflectedEventRequest
import co.lorbemex.android.clean.entity.menu.Menu
import co.lorbemex.android.clean.presentation.deflectedevent.DeflectedEventManager
import co.lorbemex.android.common.util.EventNotificationDataHelper
import co.lorbemex.android.common.util.StringUtil
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.commons.util.FileUtil
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.UjetContext
import co.lorbemex.android.data.repository.UploadRepository
import co.lorbemex.android.libs.logger.Logger

/**
 * Presenter of the email form. It loads the selected menu and the end user, keeps the attachments
 * (the Selected and Pending files of the [uploadRepository]) and decides where the user goes when
 * leaving. The email itself is sent by the fragment through [sendEmail], with [SendEmailCallback].
 */
class EmailPresenter(
    val ujetContext: UjetContext,
    val view: EmailContract.View,
    val useCaseHandler: UseCaseHandler,
    private val getSelectedMenu: GetSelectedMenu,
    private val getMenuPath: GetMenuPath,
    private val getMenus: GetMenus,
    private val chooseLanguage: ChooseLanguage,
    private val getEndUser: GetEndUser,
    val uploadRepository: UploadRepository,
    private val localRepository: LocalRepository,
    val sendEmail: SendEmail,
    private val deflectedEventManager: DeflectedEventManager,
    private val customerEmail: String?,
    val deflectionType: String?,
    private val deflectedFromCall: Boolean
) : EmailContract.Presenter {

    /**
     * Set by the fragment when the address field loses focus, and from the end user's address.
     */
    var isEmailValid = false

    /**
     * The menu asks for a verification before a session, so the message says whether the user is
     * verified.
     */
    var isVerificationRequired = false
        private set

    var menuId = 0
        private set

    /**
     * Set once loaded; until then the email cannot be sent (see [canSend]).
     */
    lateinit var selectedMenu: Menu
        private set

    var menuPath: String? = null
        private set

    var mediaFiles: List<MediaFile> = emptyList()
        private set

    val attachmentCount: Int
        get() = mediaFiles.size

    val emailSentTracker = EmailSentTracker()

    private var started = false

    /**
     * Reads the attachments on every resume; the menu and the end user only the first time.
     */
    fun onResume() {
        onMediaChanged()
        if (started) {
            return
        }
        started = true
        loadSelectedMenu()
        loadEndUser()
    }

    /**
     * Reads the attachments again after files were added or removed.
     */
    fun onMediaChanged() {
        mediaFiles = uploadRepository.filterByStatuses(ATTACHMENT_STATUSES)
        if (!view.isActive) {
            return
        }
        view.onAttachmentsChanged()
        view.setAttachmentButtonVisible(attachmentCount < MAX_ATTACHMENTS)
        view.updateAttachmentCounter(
            FileUtil.getFileSizeInMB(uploadRepository.getRemainingSize(ATTACHMENT_STATUSES)),
            FileUtil.getFileSizeInMB(uploadRepository.getTotalSize(ATTACHMENT_STATUSES)),
            attachmentCount
        )
    }

    /**
     * A valid address, a message and the menu the email is for.
     */
    fun canSend(): Boolean =
        isEmailValid && view.hasMessageText() && this::selectedMenu.isInitialized

    /**
     * Leaves the form for good: offers the survey or the rating of the last session when
     * possible, and closes the activity.
     */
    fun onDismissRequested() {
        if (!view.isActive) {
            return
        }
        val rateRepository = localRepository.rateRepository
        if (rateRepository.isRatePossible) {
            // A survey takes priority over CSAT, and closes the activity itself.
            if (rateRepository.ratedCommunication?.isSurveyEnabled() == true) {
                rateRepository.setRatePossible(false)
                rateRepository.markSurveyUnanswered()
                view.openSurvey()
                return
            }
            if (rateRepository.canRate()) {
                view.openCsat()
            }
        }
        view.onFinishRequested(true)
    }

    /**
     * Goes back to the previous screen. A form reached from a call, or whose email was sent, has
     * nothing to go back to, so the activity closes.
     */
    fun onNavigateBack() {
        if (!view.isActive) {
            return
        }
        view.onFinishRequested(deflectedFromCall || emailSentTracker.isEmailSent())
    }

    fun onBackPressed() {
        onNavigateBack()
    }

    /**
     * Reports the sent email as a deflection event, in the session's language.
     */
    fun sendEmailSentEvent() {
        val menuId = menuId
        if (menuId <= 0) {
            return
        }
        useCaseHandler.execute(chooseLanguage, ChooseLanguage.RequestValues(),
            object : UseCase.UseCaseCallback<ChooseLanguage.ResponseValue> {
                override fun onSuccess(response: ChooseLanguage.ResponseValue) {
                    // This form is the enhanced email, so the event says so.
                    deflectedEventManager.sendEvent(SendDeflectedEvent.RequestValues(DeflectedEventRequest.createFromEvents(
                        DeflectedEventData.createEmailSentEvent(response.languageCode, menuId, customerEmail, deflectionType, true))))
                }

                override fun onError() {
                    Logger.w("No language for the email sent event")
                }
            })
    }

    private fun loadSelectedMenu() {
        val menuKey = ujetContext.menuKey
        useCaseHandler.execute(getSelectedMenu, GetSelectedMenu.RequestValues(menuKey),
            object : UseCase.UseCaseCallback<GetSelectedMenu.ResponseValue> {
                override fun onSuccess(response: GetSelectedMenu.ResponseValue) {
                    val menu = response.menu
                    selectedMenu = menu
                    menuId = menu.id
                    val setting = menu.sdkMenuSetting?.preSessionSmartActionSetting
                    isVerificationRequired = setting != null &&
                        setting.isEnabledFor(menu, menu.channels?.emailChannel) &&
                        setting.verification?.enabled == true
                    loadMenuPath(menuKey)

                    if (!view.isActive) {
                        return
                    }
                    val instructionMessage = menu.channels?.emailChannel?.instructionMessage
                    if (!instructionMessage.isNullOrEmpty()) {
                        view.showInstructionMessage(instructionMessage)
                    }
                    view.setSendEnabled(canSend())
                }

                override fun onError() {
                    Logger.w("Failed to load the selected menu for the email")
                }
            })
    }

    private fun loadMenuPath(menuKey: String?) {
        useCaseHandler.execute(getMenuPath, GetMenuPath.RequestValues(menuId, menuKey),
            object : UseCase.UseCaseCallback<GetMenuPath.ResponseValue> {
                override fun onSuccess(response: GetMenuPath.ResponseValue) {
                    menuPath = response.menuPath
                    notifyEmailClicked()
                }

                override fun onError() {
                    notifyEmailClicked()
                }
            })
    }

    /**
     * Tells the host app that the user opened the email form, for the selected menu.
     */
    private fun notifyEmailClicked() {
        if (!view.isActive) {
            return
        }
        val eventData = HashMap<String, Any?>()
        EventNotificationDataHelper.putEventNotificationData(eventData)
        eventData["event_name"] = UjetEventType.EmailClicked.value
        eventData["menu_id"] = menuId.toString()
        eventData["menu_name"] = selectedMenu.name
        eventData["menu_path"] = menuPath
        val menuKey = ujetContext.menuKey
        if (!menuKey.isNullOrEmpty()) {
            eventData["menu_key"] = menuKey
        }
        view.notifyEmailClicked(eventData)
    }

    /**
     * Fills in the signed-in end user's name and address.
     */
    private fun loadEndUser() {
        useCaseHandler.execute(getEndUser, GetEndUser.RequestValues(),
            object : UseCase.UseCaseCallback<GetEndUser.ResponseValue> {
                override fun onSuccess(response: GetEndUser.ResponseValue) {
                    if (!view.isActive) {
                        return
                    }
                    val endUser = response.endUser
                    val email = endUser.email
                    if (!email.isNullOrEmpty()) {
                        view.setEndUserEmail(email)
                        isEmailValid = StringUtil.isValidEmail(email)
                    }
                    val name = endUser.name
                    if (!name.isNullOrEmpty()) {
                        view.setEndUserName(name)
                    }
                    view.setSendEnabled(canSend())
                }

                override fun onError() {
                    // Nobody signed in: the user types the address.
                }
            })
    }

    private companion object {
        const val MAX_ATTACHMENTS = 5

        val ATTACHMENT_STATUSES = listOf(MediaFile.Status.Selected, MediaFile.Status.Pending)
    }
}
