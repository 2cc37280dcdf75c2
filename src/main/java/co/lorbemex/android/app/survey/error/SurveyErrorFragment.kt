/*
 * Shows the survey error screen and lets the user skip or retry. onCreate turns the
 * "survey_error_type" argument into an error type and builds the presenter around it. onResume has
 * the presenter reload the saved answers and sign-off text, which a resend needs. Resend depends
 * on the error type: NONE dismisses, SCORE_NOT_SELECTED returns to the rating screen, and
 * REQUEST_FAILED sends the stored answers again for the rated communication, then shows success or
 * re-enables the button. Skip and the exit menu item both clear the rate state and end the survey
 * through the host's SurveyListener.
 */
package co.lorbemex.android.app.survey.error

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.lorbemex.android.R
import co.lorbemex.android.app.FragmentHelper
import co.lorbemex.android.app.common.BaseFragment
import co.lorbemex.android.app.survey.SurveyListener
import co.lorbemex.android.app.survey.rating.SurveyFragment
import co.lorbemex.android.app.survey.success.SurveySuccessFragment
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.survey.usecase.SendSurvey
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.extensions.registerNavigationBarMenu
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetViewStyler

class SurveyErrorFragment : BaseFragment(), SurveyErrorContract.View {

    private var listener: SurveyListener? = null
    lateinit var presenter: SurveyErrorPresenter
    internal var errorType: SurveyErrorType = SurveyErrorType.NONE
    private var titleView: TextView? = null
    private var resendButton: FancyButton? = null
    private var skipButton: FancyButton? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host activity must implement SurveyListener. A failed cast is rethrown with a
            // message that names the context.
            this.listener = context as SurveyListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context should implement SurveyListener")
        }
    }

    /**
     * Creates the necessary use case handlers and the presenter used for this view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = activity?.applicationContext
        if (context == null) {
            return
        }
        arguments?.let {
            val errorTypeValue = it.getString("survey_error_type")
            // If the argument is absent, the type is NONE, so resend only clears the state and
            // dismisses.
            errorType = if (errorTypeValue == null) {
                SurveyErrorType.NONE
            } else {
                // valueOf throws IllegalArgumentException for any string that does not exactly
                // match a SurveyErrorType constant name.
                SurveyErrorType.valueOf(errorTypeValue)
            }
        }

        val localRepository = LocalRepository.getInstance(context, Configuration.getInstance())
        val useCaseHandler = Injection.provideUseCaseHandler()
        val surveyRepository = Injection.provideSurveyRepository(context)
        val sendSurvey = SendSurvey(surveyRepository)
        presenter = SurveyErrorPresenter(
            view = this,
            localRepository = localRepository,
            useCaseHandler = useCaseHandler,
            sendSurvey = sendSurvey,
            errorType = errorType
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.ujet_fragment_survey_error, container, false)!!
        view.setBackgroundColor(ujetStyle.primaryBackgroundColor)

        // Title
        val title = view.findViewById<TextView>(R.id.title)
        UjetViewStyler.overrideTypeface(ujetStyle, title)
        UjetViewStyler.stylePrimaryText(ujetStyle, title)
        titleView = title

        // Description
        val description = view.findViewById<TextView>(R.id.description)
        UjetViewStyler.overrideTypeface(ujetStyle, description)
        UjetViewStyler.styleSecondaryText(ujetStyle, description)


        // Skip button
        val skip = view.findViewById<FancyButton>(R.id.ujet_survey_skip)
        UjetViewStyler.styleInvertedButton(ujetStyle, skip)
        skip.setOnClickListener(this::onSkipClicked)
        skipButton = skip

        // Resend button
        val resend = view.findViewById<FancyButton>(R.id.ujet_survey_resend)
        UjetViewStyler.stylePrimaryButton(ujetStyle, resend)
        resend.setOnClickListener(this::onResendClicked)
        resendButton = resend

        registerNavigationBarMenu(
            R.menu.ujet_menu_exit,
            this::onMenuItemClicked,
            this::onExitMenuSelected
        )

        // Add keyboard accessibility to the navigation bar exit button once the view is laid out.
        setupAccessibility(view)

        return view
    }

    /**
     * Drops the host listener and the view references, so that late callbacks, such as a focus
     * request, find null and do nothing.
     */
    override fun onDestroy() {
        listener = null
        resendButton = null
        skipButton = null
        titleView = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume means answers and sign-off text reflect whatever the rate
        // repository's preferences hold when the screen returns.
        presenter.loadSurveyData()
    }

    private fun setupAccessibility(view: View) {
        // Post so it runs after the view hierarchy is laid out
        view.post {
            setupToolbarAccessibility()
        }
    }

    private fun setupToolbarAccessibility() {
        // Without a toolbar in the host activity, no keyboard accessibility is set up.
        val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar) ?: return
        val menuItem = getMenuItemView(
            toolbar,
            R.id.ujet_menu_item_exit
        )

        AccessibilityUtil.setupKeyboardAccessibility(
            view = menuItem,
            tabAction = this::focusSkipButton
        )
    }

    /**
     * Returns true even when the skip button is gone, so the tab key is always reported as
     * handled.
     */
    private fun focusSkipButton(view: View): Boolean {
        skipButton?.run {
            requestFocus()
            return true
        }
        return true
    }

    /**
     * Only the exit item is handled here. Any other menu id returns false and is left to other
     * handlers.
     */
    private fun onExitMenuSelected(menuId: Int): Boolean {
        if (menuId == R.id.ujet_menu_item_exit) {
            presenter.localRepository.rateRepository.clearRateState()
            presenter.view.dismissSurvey()
            return true
        }
        return false
    }

    private fun onSkipClicked(view: View) {
        presenter.localRepository.rateRepository.clearRateState()
        presenter.view.dismissSurvey()
    }

    private fun onResendClicked(view: View) {
        when (presenter.errorType) {
            SurveyErrorType.NONE -> {
                presenter.localRepository.rateRepository.clearRateState()
                presenter.view.dismissSurvey()
            }
            SurveyErrorType.SCORE_NOT_SELECTED -> presenter.view.showRatingScreen()
            SurveyErrorType.REQUEST_FAILED -> {
                // Disables resend and shows its progress indicator before the request starts, so
                // the survey cannot be sent twice at once.
                presenter.view.setSending(true)
                val communication = presenter.localRepository.rateRepository.getRatedCommunication()
                if (communication == null) {
                    return
                }

                // The request uses the rated communication's type and id together with the answers
                // loaded in onResume.
                presenter.useCaseHandler.execute(
                    presenter.sendSurvey,
                    SendSurvey.RequestValues(
                        communication.communicationType,
                        communication.id,
                        presenter.answers as HashMap<Int, String>
                    ),
                    object : UseCase.UseCaseCallback<SendSurvey.ResponseValue> {
                        override fun onSuccess(response: SendSurvey.ResponseValue) {
                            // Rate state is cleared only after a successful send, so a failed send
                            // keeps it available for another retry.
                            presenter.localRepository.rateRepository.clearRateState()
                            presenter.view.navigateToSuccess(presenter.signOffText)
                        }

                        override fun onError() {
                            // A failure re-enables resend; setSending(false) also moves
                            // accessibility focus to the error title.
                            presenter.view.setSending(false)
                        }
                    }
                )
            }
        }
    }

    override fun showRatingScreen() {
        // Callbacks can arrive after the fragment is detached, and replacing fragments then is
        // skipped.
        if (!isAdded) return
        FragmentHelper.replaceFragmentClearingBackStack(
            this,
            SurveyFragment(),
            "SurveyFragment"
        )
    }

    override fun navigateToSuccess(message: String?) {
        if (!isAdded) return
        val fragment = SurveySuccessFragment()
        val args = Bundle()
        // The message may be null when no sign-off text was saved.
        args.putString("extra_message", message)
        fragment.arguments = args

        FragmentHelper.replaceFragmentClearingBackStack(
            this,
            fragment,
            "SurveySuccessFragment"
        )
    }

    override fun dismissSurvey() {
        // The host's finishSurvey finishes the task and may relaunch the main screen.
        listener?.apply { finishSurvey() }
    }

    private fun onMenuItemClicked(menuItem: MenuItem) {
        applyMenuItemHeadingOnMainThread(menuItem.title.toString())
    }

    override fun setSending(sending: Boolean) {
        // Focus moves to the title only when sending ends, such as after a failed resend.
        if (!sending) {
            // Move accessibility focus to the error title as soon as it appears on screen
            val titleView = titleView
            if (titleView != null) {
                val accessibilityManager =
                    activity?.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
                AccessibilityUtil.setupInitialFocus(accessibilityManager, titleView)
            }
        }

        // Resend is enabled exactly when no send is running, and the indicator shows exactly while
        // one is.
        resendButton?.isEnabled = !sending
        resendButton?.setIndicatorVisible(sending)
    }
}
