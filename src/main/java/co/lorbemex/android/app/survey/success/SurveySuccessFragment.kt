/*
 * Shows the thank-you screen after a survey is sent, with a message taken from the fragment
 * arguments and an exit button. The exit button, the toolbar exit item and the keyboard Enter on
 * that item all lead to onExitButtonTapped, which reaches the host activity's finishSurvey through
 * the presenter's view. That host is bound in onAttach, and the message is read in onCreate before
 * the view is built. Landscape and large-text settings adjust margins and padding, and keyboard
 * focus links between the menu item and the button are set after layout.
 */
package co.lorbemex.android.app.survey.success

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import co.lorbemex.android.R
import co.lorbemex.android.app.common.BaseFragment
import co.lorbemex.android.app.survey.SurveyListener
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.commons.util.ResizeTextAccessibilityUtil
import co.lorbemex.android.extensions.registerNavigationBarMenu
import co.lorbemex.android.libs.materialcamera.util.Degrees
import co.lorbemex.android.ui.UiResourceIds.dimen.ujet_survey_thank_you_screen_button_bottom_margin
import co.lorbemex.android.ui.UiResourceIds.dimen.ujet_survey_thank_you_screen_top_padding
import co.lorbemex.android.ui.UiResourceIds.dimen.ujet_survey_thank_you_screen_top_padding_large_text
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.DesignUtil

class SurveySuccessFragment : BaseFragment(), SurveySuccessContract.View {
    private lateinit var presenter: SurveySuccessPresenter
    private var listener: SurveyListener? = null
    /**
     * Null when the arguments lack EXTRA_MESSAGE; the view then falls back to the default sign-off
     * string.
     */
    private var message: String? = null
    /**
     * Kept so the accessibility handlers can move focus to the button; released in onDestroy.
     */
    private var exitButton: FancyButton? = null

    // BaseFragment implementation
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.ujet_fragment_survey_success, container, false)
        val ctx = view.context

        val primaryBgColor = ujetStyle.primaryBackgroundColor
        view.setBackgroundColor(primaryBgColor)

        val messageView = view.findViewById<TextView>(R.id.message)
        UjetViewStyler.styleSecondaryText(ujetStyle, messageView)
        messageView.text = message ?: getString(R.string.ujet_survey_sign_off_text)

        val exitButton = view.findViewById<FancyButton>(R.id.exit_button)
        UjetViewStyler.stylePrimaryButton(ujetStyle, exitButton)
        // Only when large text is on in landscape does the button get the larger bottom margin.
        // The params are assigned back so the change takes effect.
        if (ResizeTextAccessibilityUtil.isLargeTextAccessibilityEnabled(ctx) &&
            Degrees.isLandscape(Degrees.getOrientation(exitButton.context))
        ) {
            val parameters = exitButton.layoutParams as ViewGroup.MarginLayoutParams
            parameters.bottomMargin =
                DesignUtil.getDimensionPixelSize(
                    exitButton.context,
                    ujet_survey_thank_you_screen_button_bottom_margin
                )
            exitButton.layoutParams = parameters
        }

        exitButton.setOnClickListener { onExitButtonTapped() }
        this.exitButton = exitButton

        // Removes the icon's top margin and sets the container's top padding for this orientation
        if (Degrees.isLandscape(Degrees.getOrientation(context))) {
            val imageThankYou = view.findViewById<ImageView>(R.id.ujet_survey_thank_you_icon)
            val parameters = imageThankYou.layoutParams as ViewGroup.MarginLayoutParams
            parameters.topMargin = 0
            imageThankYou.layoutParams = parameters

            val mainContainer = view.findViewById<ConstraintLayout>(R.id.main_container)
            // The top padding dimension depends on whether large text is enabled.
            val topPadding =
                if (ResizeTextAccessibilityUtil.isLargeTextAccessibilityEnabled(mainContainer.context)) {
                    ujet_survey_thank_you_screen_top_padding_large_text
                } else {
                    ujet_survey_thank_you_screen_top_padding
                }
            mainContainer.setPadding(
                0, DesignUtil.getDimensionPixelSize(mainContainer.context, topPadding), 0, 0
            )
        }

        // The exit menu item is handled by onMenuItemSelected and its title is announced as a
        // heading.
        registerNavigationBarMenu(
            R.menu.ujet_menu_exit, this::announceMenuTitle, this::onMenuItemSelected
        )

        // Deferred with View.post so the toolbar's menu item view is looked up after this method
        // returns.
        scheduleAccessibilitySetup(view)
        return view
    }
    // End - BaseFragment implementation

    // SurveySuccessContract.View implementation
    override fun onSuccessDismissed() {
        listener?.finishSurvey()
    }
    // End - SurveySuccessContract.View implementation

    // Fragment standard methods
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement SurveyListener makes the cast throw, and the exception is
        // rethrown with a clearer message.
        listener = try {
            context as SurveyListener?
        } catch (e: ClassCastException) {
            throw ClassCastException("$context should implement SurveyListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        message = arguments?.getString(EXTRA_MESSAGE)
        presenter = SurveySuccessPresenter(this)
    }

    override fun onDestroy() {
        // Drops the host and button references so the destroyed fragment no longer holds them.
        listener = null
        exitButton = null
        super.onDestroy()
    }
    // End - Fragment's standard methods

    // Own methods
    private fun onExitButtonTapped() {
        // The presenter's view is this fragment, so this ends in onSuccessDismissed and the
        // listener's finishSurvey.
        presenter.view.onSuccessDismissed()
    }

    private fun onMenuItemSelected(itemId: Int): Boolean {
        // Only the exit item is consumed; any other id returns false so other handlers can take
        // it.
        return if (itemId == R.id.ujet_menu_item_exit) {
            onExitButtonTapped()
            return true
        } else {
            false
        }
    }

    private fun announceMenuTitle(menuItem: MenuItem) {
        applyMenuItemHeadingOnMainThread(menuItem.title.toString())
    }
    // End - Own methods

    // Accessibility
    private fun scheduleAccessibilitySetup(view: View) {
        view.post { setupAccessibility(this) }
    }

    private fun setupAccessibility(fragment: SurveySuccessFragment) {
        // Skips setup when the fragment has no activity or the activity has no toolbar.
        val toolbar: Toolbar = fragment.activity?.findViewById(R.id.toolbar) ?: return
        // May be null, and the helper then receives null for the menu item.
        val exitItemView: View? = getMenuItemView(toolbar, R.id.ujet_menu_item_exit)

        // Next from the exit menu item focuses the exit button, and previous from the button
        // returns to the item. Enter on the item exits.
        AccessibilityUtil.setupKeyboardAccessibility(
            exitItemView,
            tabAction = {
                fragment.exitButton?.requestFocus()
                true
            },
            enterAction = {
                fragment.onExitButtonTapped()
                true
            }
        )
        // Moving up from the exit button returns focus to the toolbar exit item.
        AccessibilityUtil.setupKeyboardAccessibility(
            fragment.exitButton,
            upAction = {
                exitItemView?.requestFocus()
                true
            }
        )
    }
    // End - Accessibility

    companion object {
        private const val EXTRA_MESSAGE = "extra_message"
    }
}
