/*
 * Shows the pre-session smart actions (photo, screenshot, text, video, verification) as tappable
 * rows, with a next button and exit and back paths. onCreate takes its settings either from the
 * arguments, which it then stores through PsaUtil, or from saved preferences when there are no
 * arguments. It also wires a ChannelRouter and a PsaPresenter. The presenter is registered as
 * SmartActionManager's result callback, and the PsaContract.View overrides (showSmartActions,
 * updateSmartAction, setAllSelected, showText) rebuild and update the rows. Leaving the screen
 * goes through confirmExit; while media is pending it shows a dialog, and the answer comes back in
 * setFragmentResult with request code 1 for exit or 2 for back. State is shared through the
 * SmartActionManager and AccessibilityUtil singletons, so onDestroy detaches the callback.
 */
package co.lorbemex.android.clean.presentation.psa

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import co.lorbemex.android.R
import co.lorbemex.android.app.channel.ChannelRouter
import co.lorbemex.android.app.common.BaseFragment
import co.lorbemex.android.app.confirmation.ConfirmationDialogFragment
import co.lorbemex.android.app.loadingstate.ChannelType
import co.lorbemex.android.clean.domain.audiblemessage.usecase.GetAudibleMessages
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.clean.domain.menu.usecase.GetMenuPath
import co.lorbemex.android.clean.domain.menu.usecase.GetMenus
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenu
import co.lorbemex.android.common.util.PsaUtil
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.commons.util.ResizeTextAccessibilityUtil
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.extensions.registerNavigationBarMenu
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.libs.materialcamera.util.Degrees
import co.lorbemex.android.smartaction.data.SmartActionType
import co.lorbemex.android.smartaction.factory.SmartActionsFactory
import co.lorbemex.android.smartaction.helper.SmartActionHelper
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.smartaction.presession.PhotoPreSessionSmartAction
import co.lorbemex.android.smartaction.presession.TextPreSessionSmartAction
import co.lorbemex.android.smartaction.presession.VerificationPreSessionSmartAction
import co.lorbemex.android.smartaction.presession.VideoPreSessionSmartAction
import co.lorbemex.android.smartaction.routers.SmartActionRouter
import co.lorbemex.android.smartaction.ui.verification.BiometricsVerification
import co.lorbemex.android.ui.UiResourceIds as UiR
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.DesignUtil
import androidx.core.graphics.drawable.DrawableCompat
import java.util.ArrayList
import java.util.Locale

internal class PsaFragment : BaseFragment(), PsaContract.View {
    private lateinit var presenter: PsaPresenter
    private lateinit var channelType: ChannelType
    /**
     * Int.MIN_VALUE means no menu id was given; it is also the fallback both when reading
     * arguments and when reading preferences.
     */
    private var menuId = Int.MIN_VALUE
    private var voiceMailReason: String? = null
    private var deflectionType: String? = null
    private var email: String? = null
    private var skipEnabled: Boolean = false
    /**
     * The action types offered here. They are always taken from SmartActionManager or preferences,
     * never from the arguments bundle.
     */
    private var smartActionTypes: ArrayList<SmartActionType> = arrayListOf()
    /**
     * The row the user last tapped. onResume gives it focus again so that accessibility focus
     * returns to it after an action screen closes.
     */
    private var lastClickedView: View? = null

    /**
     * These three are public because LargeDisplayLayoutListener reads their heights. They are
     * cleared in onDestroy.
     */
    var titleView: TextView? = null
    var descriptionView: TextView? = null
    var nextButton: FancyButton? = null
    private var smartActionsContainer: LinearLayout? = null

    companion object {

        /**
         * Only the channel type, the menu id and a null voice mail reason are put in the bundle.
         * Deflection type, email and email title are therefore read back as null in onCreate, and
         * the email subject as an empty string.
         */
        fun newInstance(channelType: ChannelType, menuId: Int): PsaFragment {
            return PsaFragment().also {
                it.arguments = Bundle().apply {
                    putString("psa_channel_type", channelType.name)
                    putInt("psa_menu_id", menuId)
                    putString("psa_voice_mail_reason", null)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activity = activity ?: return
        val context = activity.applicationContext ?: return

        // When arguments exist, the values are persisted through PsaUtil.saveConfig. If the
        // fragment is later created without arguments, the else branch restores them from
        // preferences.
        arguments?.run {
            getString("psa_channel_type")?.also {
                // valueOf throws IllegalArgumentException for a name that is not a ChannelType
                // constant.
                channelType = ChannelType.valueOf(it)
            } ?: run {
                channelType = ChannelType.ChannelNone
            }
            menuId = getInt("psa_menu_id", Int.MIN_VALUE)
            voiceMailReason = getString("psa_voice_mail_reason")
            deflectionType = getString("psa_deflection_type")
            val emailSubject = getString("psa_email_title") ?: ""
            email = getString("psa_email")
            // Skipping is allowed exactly when SmartActionManager reports a pending photo request.
            // The same flag decides below whether the next button starts enabled.
            skipEnabled = SmartActionManager.pendingPhotoRequest
            smartActionTypes = SmartActionManager.enabledSmartActionTypes
            PsaUtil.saveConfig(
                context,
                channelType.name,
                menuId,
                voiceMailReason,
                deflectionType,
                email,
                emailSubject,
                skipEnabled,
                smartActionTypes.map { it.name }.toSet()
            )
        } ?: run {
            // The channel comes from PsaUtil's preferences under "channel_selected"; the other
            // values come from the named psa.config preferences file.
            channelType = ChannelType.valueOf(
                PsaUtil.getPreferences(context)
                    .getString("channel_selected", ChannelType.ChannelNone.name)
                    ?: ChannelType.ChannelNone.name
            )
            menuId =
                context.getSharedPreferences("co.lorbemex.android.preferences.psa.config", Context.MODE_PRIVATE)
                    .getInt("menu_id", Int.MIN_VALUE)
            voiceMailReason =
                context.getSharedPreferences("co.lorbemex.android.preferences.psa.config", Context.MODE_PRIVATE)
                    .getString("voice_mail_reason", null)
            deflectionType =
                context.getSharedPreferences("co.lorbemex.android.preferences.psa.config", Context.MODE_PRIVATE)
                    .getString("deflection_type", null)
            email =
                context.getSharedPreferences("co.lorbemex.android.preferences.psa.config", Context.MODE_PRIVATE)
                    .getString("email", null)
            skipEnabled =
                context.getSharedPreferences("co.lorbemex.android.preferences.psa.config", Context.MODE_PRIVATE)
                    .getBoolean("skip_enabled", false)
            smartActionTypes = PsaUtil.getSmartActionTypes(context)
        }

        val hostActivity = activity
        val configuration = Configuration.getInstance()
        val ujetContext = ujetContext
        val repository = LocalRepository.getInstance(context, Configuration.getInstance())
        val rep = Injection.provideUploadRepository(context)
        val company = Injection.provideCompanyRepository(context)
        val getCompany = GetCompany(company)
        val manager = apiManager
        val useCaseHandler = Injection.provideUseCaseHandler()
        val getMenus = GetMenus(
            Injection.provideMenuRepository(context),
            Injection.provideLanguageChooser(context)
        )
        val getMenuPath = GetMenuPath(
            Injection.provideMenuRepository(context),
            Injection.provideLanguageChooser(context)
        )
        val getSelectedMenu = GetSelectedMenu(
            Injection.provideMenuRepository(context),
            Injection.provideLanguageChooser(context)
        )
        val chooseLanguage = ChooseLanguage(Injection.provideLanguageChooser(context))
        val deflectedEventManager = Injection.provideDeflectedEventManager(context)
        // The router gets this fragment and the host activity along with every repository and use
        // case it needs; the presenter takes it over below.
        val channelRouter = ChannelRouter(
            this, hostActivity, configuration, ujetContext, repository, rep, getCompany, manager,
            useCaseHandler, getMenus, getMenuPath, getSelectedMenu, chooseLanguage, deflectedEventManager
        )

        val smartActionRouterContext = this.activity ?: context

        val verification = BiometricsVerification(smartActionRouterContext, this)

        val handler = Injection.provideUseCaseHandler()
        val audibleMessageRepository =
            Injection.provideAudibleMessageRepository(context)
        val languageChooser2 = Injection.provideLanguageChooser(context)
        val getAudibleMessages = GetAudibleMessages(audibleMessageRepository, languageChooser2)

        // The presenter receives a second LocalRepository.getInstance and upload repository lookup
        // instead of the repository and rep values above.
        presenter = PsaPresenter(
            this, verification, handler, getAudibleMessages, LocalRepository.getInstance(
                context,
                Configuration.getInstance()
            ),
            Injection.provideUploadRepository(context), smartActionTypes, skipEnabled, channelRouter
        )
        // This global callback is set back to null in onDestroy, so SmartActionManager stops
        // delivering results to this presenter once the fragment is gone.
        SmartActionManager.resultCallback = presenter

        presenter.channelRouter.setDelegate(presenter)

        // exitPsa sets this flag to true when leaving by the back path, so it is reset for each
        // new fragment.
        AccessibilityUtil.isBackButtonClicked = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(R.layout.ujet_fragment_psa, container, false)
        UjetViewStyler.styleFragmentBackground(ujetStyle, layout)

        // The next button's margins are taken from dimensions and applied here, in code, rather
        // than from the layout file.
        val btnTerms = layout.findViewById<FancyButton>(R.id.next_button)
        val layoutParams = btnTerms.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.bottomMargin =
            resources.getDimensionPixelSize(UiR.dimen.ujet_psa_next_button_bottom_margin)
        layoutParams.marginEnd =
            resources.getDimensionPixelSize(UiR.dimen.ujet_psa_next_button_end_margin)
        layoutParams.marginStart =
            resources.getDimensionPixelSize(UiR.dimen.ujet_psa_next_button_start_margin)
        btnTerms.layoutParams = layoutParams
        UjetViewStyler.stylePrimaryButton(ujetStyle, btnTerms)
        btnTerms.setOnClickListener { onNextButtonClicked(it) }
        nextButton = btnTerms

        // Without skipping, the button stays disabled until setAllSelected(true) enables it.
        if (!skipEnabled) {
            btnTerms.isEnabled = false
        }

        val title = layout.findViewById<TextView>(R.id.title_view)
        UjetViewStyler.overrideTypeface(ujetStyle, title)
        UjetViewStyler.stylePrimaryText(ujetStyle, title)
        titleView = title

        val description = layout.findViewById<TextView>(R.id.description)
        UjetViewStyler.overrideTypeface(ujetStyle, description)
        UjetViewStyler.styleSecondaryText(ujetStyle, description)
        descriptionView = description

        // With large text enabled, the scroll view of actions gets extra top and bottom margins.
        if (ResizeTextAccessibilityUtil.isLargeTextAccessibilityEnabled(layout.context)) {
            val scrollView = layout.findViewById<ScrollView>(R.id.action_list_view)
            val layoutSmartActionsParams = scrollView.layoutParams as ViewGroup.MarginLayoutParams
            layoutSmartActionsParams.bottomMargin =
                resources.getDimensionPixelSize(UiR.dimen.ujet_psa_scroll_view_bottom_margin)
            layoutSmartActionsParams.topMargin =
                resources.getDimensionPixelSize(UiR.dimen.ujet_psa_scroll_view_top_margin)
            scrollView.layoutParams = layoutSmartActionsParams
        }

        val device = Degrees.isLandscape(Degrees.getOrientation(context))
        if (device) {
            val mainContainer = layout.findViewById<RelativeLayout>(R.id.main_container)
            val layoutParam = mainContainer.layoutParams
            // In landscape, each action beyond the first two adds 64 dp to the container, plus a
            // fixed 40 dp. With 4 actions: 2 × 64 + 40 = 168 dp. With 0 or 1 action the count is
            // clamped to 0, giving 40 dp.
            val smartActionSize = smartActionTypes.size - 2
            val itemHeight = if (smartActionSize >= 0) smartActionSize else 0
            val heightInDp: Int = 64 * itemHeight + 40

            val smartActionHeightInDp: Float = DesignUtil.dpToPx(mainContainer.context, heightInDp)
            val height = mainContainer.resources.displayMetrics.heightPixels
            // The added height sits on top of the full screen height, so the container is always
            // taller than the screen in landscape and scrolls.
            layoutParam.height = smartActionHeightInDp.toInt() + height

            mainContainer.layoutParams = layoutParam

            val paddingTopInDp = DesignUtil.dpToPx(mainContainer.context, 50)
            // Although named for the top, this value becomes the end (right) padding: the layout's
            // right padding plus 50 dp. Top and bottom padding stay as they were.
            val padding = layout.paddingRight + paddingTopInDp.toInt()
            val paddingLeftInDp = DesignUtil.dpToPx(mainContainer.context, 50)
            val paddingLeft = layout.paddingLeft + paddingLeftInDp.toInt()
            mainContainer.setPadding(
                paddingLeft, mainContainer.paddingTop,
                padding, mainContainer.paddingBottom
            )
        }

        // Selecting the exit item or home runs onToolbarItemAction, which asks before leaving.
        registerNavigationBarMenu(
            R.menu.ujet_menu_exit,
            { menuItem ->
                onMenuItemSelected(menuItem)
            },
            { id ->
                onToolbarItemAction(id)
            }
        )

        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shows the rows and marks the pre-session actions as ongoing.
        presenter.startSmartActions()
    }

    override fun onDestroy() {
        SmartActionManager.resultCallback = null
        // Drops every queued message and callback on the router's handler, so nothing queued runs
        // against a destroyed fragment.
        presenter.channelRouter.handler.removeCallbacksAndMessages(null)

        lastClickedView = null
        // Reset so that a later instance's onResume does not try to restore focus to a row.
        AccessibilityUtil.isPsaActionClicked = false

        titleView = null
        descriptionView = null
        nextButton = null
        smartActionsContainer = null

        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // The router stops following the network state while paused; onResume resumes it.
        presenter.channelRouter.unregisterReceiver()
    }

    override fun onResume() {
        super.onResume()
        // The title is uppercased with the device's default locale.
        setTitle(getString(R.string.ujet_common_support).uppercase(Locale.getDefault()))
        // Restarts what onPause stopped in the router.
        presenter.channelRouter.resume()

        // Only when a row was tapped is focus returned to that row and announced as focused.
        if (AccessibilityUtil.isPsaActionClicked) {
            lastClickedView?.requestFocus()
            lastClickedView?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }

        postAccessibilitySetup()
    }

    private fun postAccessibilitySetup() {
        // Posting puts the setup on the view's message queue, so it runs after onResume returns.
        // If the view does not exist, nothing is set up.
        view?.post {
            setupAccessibility()
        }
    }

    private fun setupAccessibility() {
        val hostActivity = activity ?: return
        // The toolbar is looked up in the host activity. If it is not there, no key handling is
        // installed at all.
        val toolbar = hostActivity.findViewById<Toolbar>(R.id.toolbar) ?: return
        val exitView = getMenuItemView(toolbar, R.id.ujet_menu_item_exit)

        // Keyboard navigation: down from exit moves to the first action row, and enter asks to
        // exit.
        AccessibilityUtil.setupKeyboardAccessibility(
            exitView,
            downAction = { v -> focusFirstAction(v) },
            enterAction = { v -> onExitClicked(v) }
        )

        // Child 0 is always the first action row, because dividers are only added before later
        // rows. Pressing up there moves focus to the back button.
        AccessibilityUtil.setupKeyboardAccessibility(
            smartActionsContainer?.getChildAt(0),
            upAction = { v -> focusPrimaryView(v) }
        )

        // From the back button, down moves to the first row and enter asks to go back.
        AccessibilityUtil.setupKeyboardAccessibility(
            backButton,
            downAction = { v -> focusFirstActionOnKey(v) },
            enterAction = { v -> onBackClicked(v) }
        )
    }

    override fun showSmartActions(smartActionsTypes: List<SmartActionType>) {
        val context = context ?: return
        val view = view ?: return

        // If the container is missing, the method returns before adding anything. Later focus and
        // key handling then see the old container or null.
        smartActionsContainer =
            view.findViewById(R.id.smart_actions_container) ?: return
        // The rows are cleared first, so a repeated call rebuilds the list instead of appending to
        // it. With 3 types the container ends with 5 children: row, divider, row, divider, row.
        smartActionsContainer!!.removeAllViews()

        smartActionsTypes.forEachIndexed { index, type ->
            // For divider between smart actions
            if (index > 0) {
                LayoutInflater.from(context)
                    .inflate(R.layout.ujet_psa_list_divider, smartActionsContainer, true)
            }

            val actionView = LayoutInflater.from(context).inflate(R.layout.ujet_psa_list_item, null)

            val imageView = actionView.findViewById(R.id.smart_action_icon) as ImageView
            val imageTextView = actionView.findViewById(R.id.smart_action_name) as TextView
            imageTextView.setTextColor(
                DesignUtil.getColorStateList(
                    ujetStyle.colorPrimary,
                    DesignUtil.getColor(context, UiR.color.ujet_white)
                )
            )
            // Each type gets a fixed view id, so updateSmartAction can find its row again, an
            // icon, and an English name used when the presenter has none.
            val (actionViewId, iconId, defaultName) = when (type) {
                SmartActionType.PHOTO -> Triple(
                    R.id.ujet_psa_photo_layout,
                    R.drawable.ujet_psa_photo_request_icon,
                    "Send Photo(s)"
                )
                SmartActionType.SCREENSHOT -> Triple(
                    R.id.ujet_psa_screenshot_layout,
                    R.drawable.ujet_psa_screenshot_request_icon,
                    "Send Screenshot"
                )
                SmartActionType.TEXT -> Triple(
                    R.id.ujet_psa_text_layout,
                    R.drawable.ujet_psa_text_request_icon,
                    "Send Text Input"
                )
                SmartActionType.VIDEO -> Triple(
                    R.id.ujet_psa_video_layout,
                    R.drawable.ujet_psa_video_request_icon,
                    "Send Video(s)"
                )
                SmartActionType.VERIFICATION -> Triple(
                    R.id.ujet_psa_verification_layout,
                    R.drawable.ujet_psa_verification_request_icon,
                    "Verification"
                )
                else -> throw IllegalArgumentException("Invalid smart action type: $type")
            }

            val defaultDrawable =
                ContextCompat.getDrawable(context, iconId)
            val constantState = defaultDrawable?.constantState
            if (defaultDrawable != null && constantState != null) {
                // Two separate drawables are made from the shared constant state, so the colour
                // filter on the pressed copy does not change the normal icon. The state list
                // switches between them.
                val icon = constantState.newDrawable()
                val pressIcon = constantState.newDrawable()
                pressIcon.colorFilter =
                    PorterDuffColorFilter(ujetStyle.channelIconColor, PorterDuff.Mode.SRC_ATOP)
                imageView.setImageDrawable(DesignUtil.getStateListDrawable(icon, pressIcon))
            } else {
                imageView.setImageDrawable(null as Drawable?)
            }

            val iconDrawable = imageView.drawable
            // The tint is applied to the state-list drawable as a whole, in addition to the
            // pressed-state filter.
            iconDrawable?.let { DrawableCompat.setTint(it, ujetStyle.imageTintColor) }

            val name = PsaPresenter.getSmartActionName(type) ?: defaultName
            imageTextView.text = name
            UjetViewStyler.overrideTypeface(ujetStyle, imageTextView)
            AccessibilityUtil.addButtonRole(imageTextView)

            actionView.id = actionViewId
            actionView.setOnClickListener { onSmartActionClicked(type, it) }

            // When actions are required, screen readers hear the name followed by the "required"
            // text.
            if (!skipEnabled) {
                val description =
                    imageTextView.text.toString() + ". " + getString(R.string.ujet_survey_required_text)
                imageTextView.contentDescription = description
            }

            // At a font and display size of 2.75 or more, the icon is hidden and only the name is
            // shown.
            imageView.visibility = if (ResizeTextAccessibilityUtil.getFontAndDisplaySize(context) < 2.75f) {
                View.VISIBLE
            } else {
                View.GONE
            }

            if (ResizeTextAccessibilityUtil.isLargeTextAccessibilityEnabled(context)) {
                val layoutParams = imageTextView.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.marginEnd =
                    resources.getDimensionPixelSize(UiR.dimen.ujet_psa_scroll_view_container_end_margin)
                layoutParams.marginStart =
                    resources.getDimensionPixelSize(UiR.dimen.ujet_psa_scroll_view_container_start_margin)
                imageTextView.layoutParams = layoutParams
            }

            smartActionsContainer?.addView(actionView)
        }

        // A new one-shot listener is added on every call, so each rebuild gets one resize pass
        // after its next layout.
        view?.let {
            val layout = it.findViewById<RelativeLayout>(R.id.main_container) ?: return@let
            layout.viewTreeObserver
                .addOnGlobalLayoutListener(LargeDisplayLayoutListener(layout, this))
        }
    }

    private fun onMenuItemSelected(menuItem: MenuItem) {
        applyMenuItemHeadingOnMainThread(menuItem.title.toString())
    }

    private fun onToolbarItemAction(id: Int): Boolean {
        when (id) {
            R.id.ujet_menu_item_exit,
            android.R.id.home -> {
                // The toolbar exit item finishes the activity; home behaves like back and pops the
                // fragment.
                confirmExit(id == R.id.ujet_menu_item_exit)
                return true
            }
        }
        return false
    }

    private fun onSmartActionClicked(smartActionType: SmartActionType, clickedView: View) {
        lastClickedView = clickedView
        val presenter = presenter
        val channelType = channelType
        // A verification that is already completed is not started again
        if (smartActionType == SmartActionType.VERIFICATION &&
            SmartActionManager.getSmartActionsOfTypes(listOf(smartActionType)).first().isCompleted
        ) {
            return
        }
        // The call goes through presenter.view. The last argument is true only for the chat
        // channel.
        presenter.view.showBiometricsVerification(
            presenter.biometricsVerification,
            smartActionType,
            channelType == ChannelType.ChannelChat
        )
    }

    override fun updateSmartAction(type: SmartActionType, completed: Boolean) {
        val smartActionsContainer =
            view?.findViewById<View>(R.id.smart_actions_container)
        val smartActionViewId = when (type) {
            SmartActionType.PHOTO -> R.id.ujet_psa_photo_layout
            SmartActionType.SCREENSHOT -> R.id.ujet_psa_screenshot_layout
            SmartActionType.TEXT -> R.id.ujet_psa_text_layout
            SmartActionType.VIDEO -> R.id.ujet_psa_video_layout
            SmartActionType.VERIFICATION -> R.id.ujet_psa_verification_layout
            else -> throw IllegalArgumentException("Invalid smart action type: $type")
        }

        val smartActionView = smartActionsContainer?.findViewById<View>(smartActionViewId)
        val completedView = smartActionView?.findViewById<View>(R.id.smart_action_completed)
        // INVISIBLE rather than GONE keeps the row's layout the same whether or not it is
        // completed.
        completedView?.visibility = if (completed) View.VISIBLE else View.INVISIBLE

        val textView = smartActionView?.findViewById(R.id.smart_action_name) as TextView?
        if (completed) {
            val contentDescription = if (textView != null && textView.text != null) {
                // The "done" text is appended with no separator.
                textView.text.toString() + getString(R.string.ujet_common_done)
            } else {
                null
            }
            textView?.contentDescription = contentDescription
            // A completed row is made focusable so screen readers still reach it.
            smartActionView?.isFocusable = true
            smartActionView?.let { AccessibilityUtil.updateAccessibilityAction(it, true, null) }
        } else {
            // Mirrors the descriptions set in showSmartActions: with no skipping the row is
            // announced as required, otherwise by its name only.
            if (!skipEnabled) {
                if (textView != null) {
                    val description =
                        textView.text.toString() + ". " + getString(R.string.ujet_survey_required_text)
                    textView.contentDescription = description
                }
            } else {
                val description = textView?.text?.toString()
                textView?.contentDescription = description
            }
            smartActionView?.let { AccessibilityUtil.updateAccessibilityAction(it, false, null) }
        }

        // The selection is updated even when the row was not found.
        presenter.setSmartActionSelected(type, completed)
    }

    override fun showBiometricsVerification(
        verification: BiometricsVerification,
        psaChannel: SmartActionType, continue_: Boolean
    ) {
        // parentFragmentManager throws IllegalStateException when the fragment is not attached, so
        // the call is skipped then.
        if (!this.isAdded) {
            return
        }

        SmartActionRouter.showSmartAction(
            verification,
            parentFragmentManager,
            psaChannel,
            continue_
        )
    }

    override fun showText(title: String?, description: String?) {
        val titleTextView = view?.findViewById<TextView>(R.id.title_view)
        // Null texts fall back to fixed English defaults.
        titleTextView?.text = title ?: "Presession Smart Actions"
        val descriptionTextView = view?.findViewById<TextView>(R.id.description)
        descriptionTextView?.text =
            description ?: "Verify and send us necessary documents in advance while waiting."
    }

    private fun focusPrimaryView(view: View): Boolean {
        backButton?.requestFocus()
        return true
    }

    private fun focusFirstAction(view: View): Boolean {
        smartActionsContainer?.getChildAt(0)?.requestFocus()
        return true
    }

    private fun focusFirstActionOnKey(view: View): Boolean {
        smartActionsContainer?.getChildAt(0)?.requestFocus()
        return true
    }

    private fun onExitClicked(view: View): Boolean {
        confirmExit(true)
        return true
    }

    /**
     * The host activity forwards key presses; back asks before leaving, as the back button does.
     */
    fun onKeyDown(keyCode: Int) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit(false)
        }
    }

    private fun onBackClicked(view: View): Boolean {
        confirmExit(false)
        return true
    }

    private fun onNextButtonClicked(view: View) {
        // The ongoing-PSA flag is cleared before routing. With skipping allowed, each of these
        // four actions that is not completed is canceled, whether or not it was offered
        // here; screenshot has no check.
        presenter.localRepository.setOngoingPsa(false)
        // Notify about pre-session smart actions that were not completed
        if (presenter.selectAllEnabled) {
            if (!SmartActionsFactory.getInstance(VerificationPreSessionSmartAction::class.java).isCompleted) {
                SmartActionHelper.cancelPreSessionSmartAction("verification")
            }
            if (!SmartActionsFactory.getInstance(PhotoPreSessionSmartAction::class.java).isCompleted) {
                SmartActionHelper.cancelPreSessionSmartAction("photo")
            }
            if (!SmartActionsFactory.getInstance(VideoPreSessionSmartAction::class.java).isCompleted) {
                SmartActionHelper.cancelPreSessionSmartAction("video")
            }
            if (!SmartActionsFactory.getInstance(TextPreSessionSmartAction::class.java).isCompleted) {
                SmartActionHelper.cancelPreSessionSmartAction("text")
            }
        }
        // Routing continues through the router once the cancellations have been sent.
        presenter.channelRouter.shareFilesWithProvider()
    }

    private fun confirmExit(isExit: Boolean) {
        // Only pending media makes the app ask before leaving. Request code 1 means exit and 2
        // means back; the answer comes back in setFragmentResult.
        if (SmartActionManager.pendingMedia.size > 0) {
            ConfirmationDialogFragment.newInstance(
                "PSA Fragment",
                if (isExit) 1 else 2,
                getString(R.string.ujet_psa_end_dialog_title),
                getString(R.string.ujet_psa_end_dialog_message),
                getString(R.string.ujet_common_yes),
                getString(R.string.ujet_common_no)
            ).show(parentFragmentManager, "Confirmation Dialog Fragment")
        } else {
            exitPsa(isExit)
        }
    }

    override fun setFragmentResult(requestKey: String, result: Bundle) {
        // The fragment leaves only when the result matches "PSA Fragment" with request code 1 or
        // 2, is RESULT_OK, and the first button (yes) was pressed. Any other answer keeps the
        // screen open.
        if ("PSA Fragment" == requestKey) {
            val reqCode = result.getInt("request_code")
            val resultCode = result.getInt("result_code")
            if (reqCode == 1 || reqCode == 2) {
                if (resultCode == Activity.RESULT_OK && result.getBoolean(
                        "extras_first_button_clicked",
                        false
                    )
                ) {
                    // Request code 1 exits the activity; request code 2 goes back.
                    exitPsa(reqCode == 1)
                }
            }
        }
    }

    private fun exitPsa(isExit: Boolean) {
        val activity = this.activity ?: return
        // The method returns quietly when the fragment is detached, since popBackStack needs
        // parentFragmentManager.
        if (!isAdded) {
            return
        }

        // Stored settings, the ongoing-PSA flag, selected and pending uploads, and pending smart
        // actions are all cleared before the fragment leaves, on both the exit and the back path.
        PsaUtil.clearConfig(activity.applicationContext)
        presenter.localRepository.setOngoingPsa(false)
        presenter.uploadRepository.removeByStatus(MediaFile.Status.Selected)
        presenter.uploadRepository.removeByStatus(MediaFile.Status.Pending)
        SmartActionManager.clearPendingSmartActions()

        if (isExit) {
            activity.finish()
        } else {
            // Reset to false in onCreate, so it only tells what follows that this screen was left
            // by going back.
            AccessibilityUtil.isBackButtonClicked = true
            parentFragmentManager.popBackStack()
        }
    }

    override fun setAllSelected(enable: Boolean) {
        // The button is looked up again in the view; nothing happens when the view is gone.
        val button = view?.findViewById<FancyButton>(R.id.next_button)
        button?.isEnabled = enable
    }
}
