/*
 * Shows the scheduling time slots in a picker and, when the user presses Next, turns the chosen
 * slot into a Date and replaces itself with PhoneNumberInputFragment for a scheduled call. The
 * presenter is built in onCreate from any saved slots and position, and is started on every
 * onResume. It then drives this view through the contract callbacks: loading, error,
 * showTimeSlots, enableNext, and the survey, CSAT and error exits. Slots and the centered position
 * are written to the saved state so that a recreated fragment can seed a new presenter. The
 * toolbar exit and home items and the keyboard Escape handlers go through the presenter: they
 * finish or close the view if it is active, then stop the presenter.
 */
package co.lorbemex.android.app.call.scheduled.timepicker

import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.R
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.app.ActivityHelper
import co.lorbemex.android.app.FragmentHelper
import co.lorbemex.android.app.call.phonenumber.PhoneNumberInputFragment
import co.lorbemex.android.app.common.BaseFragment
import co.lorbemex.android.app.csat.UjetCsatActivity
import co.lorbemex.android.app.survey.UjetSurveyActivity
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenuId
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.commons.util.TimeUtil
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.constant.CallCreateType
import co.lorbemex.android.extensions.registerNavigationBarMenu
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.internal.UjetInternal
import co.lorbemex.android.libs.materialcamera.util.Degrees
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.picker.Picker
import co.lorbemex.android.ui.picker.PickerSettings
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.widgets.UjetProgressBar
import java.util.Date

/**
 * Schedule Time Picker fragment
 */
internal class ScheduleTimePickerFragment : BaseFragment(),
    ScheduleTimePickerContract.View {

    /**
     * View references are set in onCreateView and nulled in onDestroyView, so every use goes
     * through a safe call.
     */
    private var picker: Picker? = null
    private var nextButton: FancyButton? = null
    private var stateView: TextView? = null
    private var progressBar: UjetProgressBar? = null

    // Presenter for the view.
    internal var presenter: ScheduleTimePickerPresenter? = null

    /**
     * Taken from the arguments and passed on unchanged to the phone number screen as
     * "phone_deflection_type".
     */
    private var deflectionType: String? = null
    /**
     * Holds the last slots shown, or the restored ones, so onSaveInstanceState can hand them to
     * the next presenter. It is null until either happens.
     */
    private var timeSlots: Array<String>? = null
    /**
     * A copy of the picker's centered item. It is kept here because the presenter is rebuilt in
     * onCreate and this value seeds it.
     */
    private var selectedPosition = DEFAULT_POSITION

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read deflectionType from arguments.
        arguments?.apply {
            // This is read before the context check, so the deflection type is kept even if no
            // presenter is created.
            deflectionType = getString("schedule_call_deflection_type")
        }

        // With no context the method returns early and presenter stays null. Every later
        // presenter?. call then does nothing.
        val context = context ?: return

        // For example, three saved slot strings and position 2 give the new presenter those slots
        // and index 2 instead of an empty array and 0.
        if (savedInstanceState != null) {
            timeSlots = savedInstanceState.getStringArray(EXTRA_CACHED_TIME_SLOTS)
            selectedPosition =
                savedInstanceState.getInt(EXTRA_SELECTED_POSITION, DEFAULT_POSITION)
        }

        // Create presenter.
        presenter = ScheduleTimePickerPresenter(
            context,
            ujetContext,
            apiManager,
            LocalRepository.getInstance(context, Configuration.getInstance()),
            this,
            Injection.provideUseCaseHandler(),
            GetSelectedMenuId(Injection.provideMenuRepository(context)),
            ChooseLanguage(Injection.provideLanguageChooser(context)),
            timeSlots ?: emptyArray(),
            selectedPosition
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.ujet_fragment_single_choice, container, false)
        UjetViewStyler.styleFragmentBackground(ujetStyle, view)
        picker = view.findViewById(R.id.picker)
        picker?.setOnClickItemPickerListener(object : Picker.PickerItemClickListener {
            // Both copies are updated so that the saved state and the slot read by Next agree.
            override fun onCenterItemChanged(position: Int) {
                selectedPosition = position
                presenter?.selectedPosition = position
            }

            // A click writes index, not position, and only into the presenter. The fragment's own
            // saved selectedPosition changes only through onCenterItemChanged.
            override fun onItemClickPicker(
                position: Int,
                index: Int,
                valueResult: String
            ) {
                presenter?.selectedPosition = index
                nextButton?.requestFocus()
            }

            // No language code is supplied, whatever is passed in.
            override fun getLanguageCode(languageCodeResult: String?): String? {
                return null
            }
        })

        val titleView = view.findViewById<TextView>(R.id.title_view)
        UjetViewStyler.overrideTypeface(ujetStyle, titleView)
        UjetViewStyler.stylePrimaryText(ujetStyle, titleView)
        titleView.text = getString(R.string.ujet_schedule_time_title)

        val description = view.findViewById<TextView>(R.id.description)
        UjetViewStyler.overrideTypeface(ujetStyle, description)
        UjetViewStyler.styleSecondaryText(ujetStyle, description)
        description.setText(R.string.ujet_schedule_time_description)

        // Bind next button click event.
        nextButton = view.findViewById<FancyButton?>(R.id.next_button)?.apply {
            // Initially disabled
            isEnabled = false
            text = getString(R.string.ujet_common_next)
            UjetViewStyler.stylePrimaryButton(ujetStyle, this)
            // Reads the slot at the presenter's selectedPosition, parses it with
            // TimeUtil.parseTime, and navigates through the contract only while the view is
            // active.
            setOnClickListener {
                presenter?.let { currentPresenter ->
                    val date = TimeUtil.parseTime(
                        currentPresenter.timeSlots?.get(currentPresenter.selectedPosition)
                    )
                    if (currentPresenter.view.isActive()) {
                        currentPresenter.view.showSelectedDate(date)
                    }
                }
            }
        }

        // One text view serves both the loading message and the error message.
        stateView = view.findViewById<TextView>(R.id.state)?.apply {
            UjetViewStyler.styleSecondaryText(ujetStyle, this)
            UjetViewStyler.overrideTypeface(ujetStyle, this)
        }

        // Tint the progress bar.
        progressBar =
            view.findViewById<UjetProgressBar>(R.id.progressBar).apply {
                // SRC_IN keeps the bar's own alpha shape but replaces its colour with the light
                // gray.
                val color = ContextCompat.getColor(
                    context,
                    co.lorbemex.android.ui.UiResourceIds.color.ujet_gray_lighter
                )
                colorFilter = BlendModeColorFilterCompat
                    .createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_IN)
            }


        picker?.apply {
            setNestedScrollable(true)

            // The landscape flag is computed once here, from the orientation at the time the view
            // is created.
            registerGlobalLayoutListener(
                view.findViewById(R.id.main_container),
                titleView,
                description,
                nextButton,
                this,
                Degrees.isLandscape(Degrees.getOrientation(this@ScheduleTimePickerFragment.context))
            )
        }

        setupMenu()
        return view
    }

    /**
     * This runs from onResume, so it is repeated on every resume. The toolbar part is posted to
     * run later; if the activity or toolbar is missing at that point it does nothing.
     */
    private fun setupAccessibility() {
        getView()?.post { setupToolbarAccessibility(this@ScheduleTimePickerFragment) }

        // Tab from the back button moves focus into the picker, and Escape acts like the home
        // button.
        AccessibilityUtil.setupKeyboardAccessibility(view = backButton,
            tabAction = { focusPickerFromKeyboard(this@ScheduleTimePickerFragment, it) },
            onEscape = { onBackClick(this@ScheduleTimePickerFragment, it) })
    }

    /**
     * INVISIBLE rather than GONE, so the picker keeps its layout space while loading.
     */
    override fun showLoading() {
        stateView?.apply {
            visibility = View.VISIBLE
            setText(R.string.ujet_common_loading)
        }
        progressBar?.setVisibility(View.VISIBLE)
        picker?.visibility = View.INVISIBLE
    }

    /**
     * Only the error text stays visible; both the spinner and the picker are hidden.
     */
    override fun showLoadError() {
        stateView?.apply {
            visibility = View.VISIBLE
            setText(R.string.ujet_common_error)
        }
        progressBar?.visibility = View.INVISIBLE
        picker?.visibility = View.INVISIBLE
    }

    /**
     * This is the only place in this class that enables Next, and nothing here disables it again.
     */
    override fun enableNext() {
        nextButton?.isEnabled = true
    }

    /**
     * Does nothing once detached. The task is finished before the survey activity is started from
     * the same activity.
     */
    override fun showSurvey() {
        val activity: FragmentActivity = this.activity ?: return
        if (!isAdded) return

        // Finish the current task.
        ActivityHelper.finishTask(activity)

        // Go to survey activity.
        UjetSurveyActivity.start(activity)
    }

    /**
     * Builds the phone number screen's arguments: the Scheduled type by name, the deflection type,
     * and the date. Either of the last two may be null. This fragment is then replaced under the
     * tag "PhoneNumberInputFragment".
     */
    override fun showSelectedDate(date: Date?) {
        val callCreateType: CallCreateType = CallCreateType.Scheduled
        val deflectionType: String? = this.deflectionType

        val args = Bundle()
        args.putString(
            "call_create_type",
            callCreateType.name
        )
        args.putString(
            "phone_deflection_type",
            deflectionType
        )
        args.putSerializable("scheduled_date", date)
        val fragment = PhoneNumberInputFragment()
        fragment.arguments = args
        FragmentHelper.replaceFragment(this, fragment, "PhoneNumberInputFragment")
    }

    /**
     * Caches the slots for state saving. The given selectedPosition goes to the picker settings
     * only and does not overwrite the field. The picker is shown, and the state text and spinner
     * are hidden.
     */
    override fun showTimeSlots(slots: Array<String>, selectedPosition: Int) {
        timeSlots = slots
        val settings: PickerSettings = PickerSettings.Builder()
            .withBackgroundColor(ujetStyle.pickerBackgroundColor)
            .withItems(slots, selectedPosition)
            .build()
        picker?.apply {
            setSettings(settings, nextButton)
            UjetViewStyler.stylePickerView(ujetStyle, this)
            visibility = View.VISIBLE
        }
        stateView?.visibility = View.INVISIBLE
        progressBar?.visibility = View.INVISIBLE
    }

    /**
     * The toast is skipped when the fragment has no activity.
     */
    override fun showMenuUpdated() {
        val activity = activity ?: return

        Toast.makeText(activity, R.string.ujet_menu_updated_alert, Toast.LENGTH_LONG)
            .show()
    }

    /**
     * A back stack count of 2 pops back to the previous screen. A count of 1 or 0 finishes the
     * whole activity instead.
     */
    override fun closeDialog() {
        if (parentFragmentManager.backStackEntryCount > 1) {
            parentFragmentManager.popBackStack()
        } else {
            finish()
        }
    }

    override fun showCsat() {
        val activity: FragmentActivity = this.activity ?: return
        if (!isAdded) return

        // Finish the current task.
        ActivityHelper.finishTask(activity)

        // Go to CSAT activity.
        UjetCsatActivity.start(activity)
    }

    /**
     * The intent is captured before finish() so that a UjetActivity can be relaunched with the
     * same intent. Any other host starts the flow through UjetInternal.
     */
    override fun showError() {
        val activity = activity ?: return
        val intent = activity.intent
        activity.finish()
        if (activity is UjetActivity) {
            // Re-launch with intent
            startActivity(intent)
        } else {
            UjetInternal.startUjetActivity()
        }
    }

    override fun finish() {
        activity?.finish()
    }

    /**
     * The picker's resources are released and the view references dropped. The presenter,
     * timeSlots and selectedPosition survive, because they outlive the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        picker?.clearResources()
        picker = null
        nextButton = null
        stateView = null
        progressBar = null
    }

    /**
     * The presenter is started on every resume, including a return from the back stack, not only
     * the first one.
     */
    override fun onResume() {
        super.onResume()
        presenter?.start()
        setupAccessibility()
    }

    /**
     * timeSlots may be null here, and restoring then gives the presenter an empty array.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArray(EXTRA_CACHED_TIME_SLOTS, timeSlots)
        outState.putInt(EXTRA_SELECTED_POSITION, selectedPosition)
    }

    /**
     * Wires the exit menu: item titles are announced as headings, and selections go to
     * onToolbarItemSelected.
     */
    private fun setupMenu() {
        registerNavigationBarMenu(
            R.menu.ujet_menu_exit,
            menuItemCallback = { announceMenuItem(this@ScheduleTimePickerFragment, it) },
            itemSelectedCallback = { onToolbarItemSelected(this@ScheduleTimePickerFragment, it) }
        )
    }

    companion object {

        private const val DEFAULT_POSITION = 0

        // outstate keys
        private const val EXTRA_CACHED_TIME_SLOTS = "ujet_cached_schedule_call_time_slots"
        private const val EXTRA_SELECTED_POSITION = "ujet_picker_selected_position"

        /**
         * Exit finishes the activity and home closes the dialog. In both cases the presenter is
         * stopped even when the view is inactive, and the selection is reported as consumed. Any
         * other id returns false so other handlers can take it.
         */
        private fun onToolbarItemSelected(
            fragment: ScheduleTimePickerFragment,
            itemId: Int
        ): Boolean {
            return when (itemId) {
                R.id.ujet_menu_item_exit -> {
                    fragment.presenter?.let { presenter ->
                        if (presenter.view.isActive()) {
                            presenter.view.finish()
                        }
                        presenter.stop()
                    }
                    true
                }
                android.R.id.home -> {
                    fragment.presenter?.let { presenter ->
                        if (presenter.view.isActive()) {
                            presenter.view.closeDialog()
                        }
                        presenter.stop()
                    }
                    true
                }
                else -> false
            }
        }

        /**
         * The title text is applied as an accessibility heading on the main thread.
         */
        private fun announceMenuItem(fragment: ScheduleTimePickerFragment, menuItem: MenuItem) {
            fragment.applyMenuItemHeadingOnMainThread(menuItem.title.toString())
        }

        /**
         * Shift+Tab from the toolbar's close item sends focus back to the picker, and Escape there
         * behaves like the exit item.
         */
        private fun setupToolbarAccessibility(fragment: ScheduleTimePickerFragment) {
            val activity = fragment.activity ?: return

            val toolbar = activity.findViewById<Toolbar?>(R.id.toolbar) ?: return
            val closeMenu = BaseFragment.getMenuItemView(
                toolbar,
                R.id.ujet_menu_item_exit
            )

            AccessibilityUtil.setupKeyboardAccessibility(closeMenu, onShiftTab = { focusPicker(fragment, it) },
                onEscape = { onCloseClick(fragment, it) })
        }

        /**
         * Returns true so the key event counts as handled, even when the picker is already gone.
         */
        private fun focusPicker(fragment: ScheduleTimePickerFragment, v: View): Boolean {
            fragment.picker?.requestFocus()
            return true
        }

        /**
         * Same steps as the exit menu item: finish if active, then stop the presenter.
         */
        private fun onCloseClick(fragment: ScheduleTimePickerFragment, v: View): Boolean {
            fragment.presenter?.let { presenter ->
                if (presenter.view.isActive()) {
                    presenter.view.finish()
                }
                presenter.stop()
            }
            return true
        }

        /**
         * Same steps as the home item: close the dialog if active, then stop the presenter.
         */
        private fun onBackClick(fragment: ScheduleTimePickerFragment, v: View): Boolean {
            fragment.presenter?.let { presenter ->
                if (presenter.view.isActive()) {
                    presenter.view.closeDialog()
                }
                presenter.stop()
            }
            return true
        }

        /**
         * Returns true so Tab does not also move focus by default traversal.
         */
        private fun focusPickerFromKeyboard(
            fragment: ScheduleTimePickerFragment,
            v: View
        ): Boolean {
            fragment.picker?.requestFocus()
            return true
        }
    }
}
