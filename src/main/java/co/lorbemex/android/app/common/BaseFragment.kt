/*
 * Base fragment that sets up injected services, window insets and toolbar accessibility for
 * screens hosted in a UjetBaseActivity. initDependencies fills the lateinit services on attach,
 * create and resume, so they can be used from onCreate on while the fragment has an activity.
 * Toolbar views are not kept. They are looked up by text or content description each time a title
 * is set or the fragment resumes. Each match is then marked as a heading, given long-press
 * handling through TouchEventUtil, or made focusable with a click on touch-up. The companion holds
 * the view helpers that need no fragment state.
 */
package co.lorbemex.android.app.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.TextView
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import co.lorbemex.android.R
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.clean.presentation.UjetBaseActivity
import co.lorbemex.android.common.util.TouchEventUtil
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.data.UjetContext
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.modulemanager.EntryPointFactory
import co.lorbemex.android.modulemanager.entrypoints.configuration.Configuration
import co.lorbemex.android.ui.style.UjetStyle
import java.util.Locale

@SuppressLint("RestrictedApi")
abstract class BaseFragment : Fragment() {

    /**
     * Navigation button found in the toolbar on the last resume in a UjetBaseActivity host. It is
     * null when nothing matched, and it stays unchanged when the host is another activity type.
     */
    internal var backButton: View? = null
        private set

    /**
     * Set by initDependencies. Reading any of these three before a call with a non-null activity
     * throws UninitializedPropertyAccessException.
     */
    lateinit var apiManager: ApiManager
    lateinit var ujetContext: UjetContext
    lateinit var ujetStyle: UjetStyle

    companion object {
        /**
         * Installed on each fragment root in onViewCreated, so the root is padded away from system
         * bars and display cutouts.
         */
        internal fun setWindowInsetsListener(view: View) {
            ViewCompat.setOnApplyWindowInsetsListener(view, ::applyInsetsPadding)
        }

        private fun applyInsetsPadding(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            // Both inset types are asked for together, so each side gets the larger of the two
            // values. For example, a 24 px status bar under a 40 px cutout gives 40 px of top
            // padding.
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())

            v.setPadding(
                systemBarsInsets.left,
                systemBarsInsets.top,
                systemBarsInsets.right,
                systemBarsInsets.bottom,
            )

            // Returning CONSUMED stops child views from receiving the same insets and padding
            // themselves a second time.
            return WindowInsetsCompat.CONSUMED
        }

        /**
         * Adds long-press handling to the toolbar menu item whose text matches title. Nothing
         * happens when the host is not a UjetBaseActivity, the toolbar is missing or no view
         * matches.
         */
        private fun applyMenuItemHeading(
            baseFragment: BaseFragment,
            title: String
        ) {
            baseFragment.activity
                .let { context ->
                    @Suppress("UNCHECKED_CAST")
                    (context as? UjetBaseActivity)
                        ?.findViewById<View>(R.id.toolbar)?.let {
                            val views = arrayListOf<View>()
                            // Only the first match is used, so if two toolbar views contain the
                            // same text, the second gets no handling.
                            it.findViewsWithText(views, title, View.FIND_VIEWS_WITH_TEXT)
                            views.firstOrNull()
                        }
                        ?.let { view ->
                            val actionMenuItemView = view as? ActionMenuItemView

                            // Other matching views, such as the title TextView, are skipped here;
                            // applyHeadingAccessibility handles those.
                            if (actionMenuItemView != null) {
                                val text = actionMenuItemView.text.toString()
                                val fragmentManager = baseFragment.parentFragmentManager
                                TouchEventUtil.handleLongPressAndReleaseEvents(
                                    actionMenuItemView,
                                    text,
                                    fragmentManager
                                )
                            }
                        }
                }
        }

        /**
         * Makes the view click on finger-up through onTouchPerformClick. On API 26 and later,
         * where tooltipText exists, it also removes the view's tooltip.
         */
        private fun setupTouchClickable(view: View) {
            view.setOnTouchListener { v, event -> onTouchPerformClick(v, event) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                view.tooltipText = null
            }
        }

        private fun onTouchPerformClick(view: View, event: MotionEvent): Boolean {
            // Only ACTION_UP triggers the click and consumes the event. Down and move return
            // false, so the view's own touch handling still receives them.
            if (event.action == MotionEvent.ACTION_UP) {
                view.performClick()
                return true
            }

            return false
        }

        /**
         * Searches only the toolbar's direct ActionMenuView children and their direct item views.
         * It returns null when no item with this id is present there, for example before the menu
         * is inflated.
         */
        internal fun getMenuItemView(toolbar: Toolbar, itemId: Int): ActionMenuItemView? = toolbar
            .children
            .filterIsInstance<ActionMenuView>()
            .flatMap { actionMenuView ->
                actionMenuView
                    .children
                    .filterIsInstance<ActionMenuItemView>()
            }.firstOrNull { actionMenuItemView ->
                actionMenuItemView.itemData.itemId == itemId
            }?.also {
                // The item is made focusable and clickable so accessibility focus can land on it
                // and a touch-up clicks it.
                it.isFocusable = true
                it.isFocusableInTouchMode = true
                it.isClickable = true
                setupTouchClickable(it)
            }
    }

    /**
     * The same upper-cased string, using the default locale, goes to the action bar and to the
     * heading lookup, so the lookup searches for the text actually shown.
     */
    open fun setGreetingNavigationTitle() {
        activity?.let { context ->
            @Suppress("UNCHECKED_CAST")
            val activity = context as? UjetBaseActivity ?: return@let

            activity.supportActionBar?.title =
                getString(R.string.ujet_greeting_navigation_title)
                    .uppercase(Locale.getDefault())

            applyHeadingAccessibility(
                getString(R.string.ujet_greeting_navigation_title)
                    .uppercase(Locale.getDefault())
            )
        }
    }

    /**
     * Subclasses may override this; here it is true while the fragment is added to its activity.
     */
    open fun isActive() = isAdded

    @Deprecated(message = "Deprecated in Java")
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        initDependencies(activity)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Loads services from the fragment's activity property rather than from the passed
        // context. When that property is null, the fields stay unset.
        initDependencies(activity)
    }

    /**
     * Called on attach, create and resume. Each call with a non-null context replaces all three
     * services with fresh lookups; a null context leaves them as they were.
     */
    private fun initDependencies(context: Context?) {
        if (context != null) {
            ujetStyle = UjetStyle.getInstance(context, EntryPointFactory.provideEntryPoint(Configuration::class.java))
            apiManager = Injection.provideApiManager(context)
            ujetContext = Injection.provideUjetContext(context)
        }
    }

    /**
     * Posts the lookup as a later main-thread message, so it runs after the current message
     * finishes. That lets it see toolbar views created in this pass, and it may be called from any
     * thread.
     */
    protected fun applyMenuItemHeadingOnMainThread(title: String) {
        Handler(Looper.getMainLooper()).post {
            applyMenuItemHeading(
                this,
                title
            )
        }
    }

    /**
     * A null title clears the action bar title and skips the heading lookup. A host that is not a
     * UjetBaseActivity is ignored.
     */
    protected fun setTitle(title: String?) {
        activity?.let { context ->
            @Suppress("UNCHECKED_CAST")
            val activity = context as? UjetBaseActivity ?: return@let

            activity.supportActionBar?.title = title

            title?.let { applyHeadingAccessibility(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loads the services again before logging, so a subclass that calls super.onCreate first
        // can use them afterwards.
        initDependencies(activity)
        Logger.log("onCreate %s", this.javaClass.simpleName)
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.log("onDestroy %s", this.javaClass.simpleName)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Logger.log("onDestroyView %s", this.javaClass.simpleName)
    }

    override fun onResume() {
        super.onResume()
        activity?.let { context ->
            @Suppress("UNCHECKED_CAST")
            val activity = context as? UjetBaseActivity ?: return@let

            // The services are reloaded on every resume, so they follow the current host activity.
            initDependencies(activity)

            // The toolbar's navigation button is found by its content description
            backButton = activity.findViewById<View>(R.id.toolbar)
                ?.let {
                    val views = arrayListOf<View>()
                    it.findViewsWithText(
                        views,
                        "up",
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION
                    )
                    // Only the first match is used; when no view has a matching description,
                    // backButton becomes null.
                    views.firstOrNull()
                }

            // The back button becomes focusable and clicks on finger-up, and the activity title is
            // set to a single space.
            backButton?.also { backButton ->
                backButton.isFocusable = true
                backButton.isFocusableInTouchMode = true
                backButton.isClickable = true

                setupTouchClickable(backButton)
                activity.title = " "
                // Initial accessibility focus goes to the back button only while
                // AccessibilityUtil.isBackButtonClicked is false.
                if (!AccessibilityUtil.isBackButtonClicked) {
                    val manager = activity.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
                    AccessibilityUtil.setupInitialFocus(manager, backButton)
                }
            }

            // Applies heading handling to whatever title the action bar shows at resume, so a
            // title set earlier is handled again on each resume.
            activity.supportActionBar?.title?.let { title -> applyHeadingAccessibility(title.toString()) }
        }
    }

    override fun onStop() {
        super.onStop()
        Logger.log("onStop %s", this.javaClass.simpleName)
    }

    override fun onStart() {
        super.onStart()
        Logger.log("onStart %s", this.javaClass.simpleName)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pads the root for system bars and cutouts through applyInsetsPadding.
        setWindowInsetsListener(view)
        Logger.log("onViewCreated %s", this.javaClass.simpleName)
    }

    /**
     * Finds the first toolbar view whose text matches title and marks it as an accessibility
     * heading. For a TextView it also adds long-press handling and applies the style typeface.
     * Reading ujetStyle here requires initDependencies to have run.
     */
    private fun applyHeadingAccessibility(title: String) {
        activity?.let { context ->
            @Suppress("UNCHECKED_CAST")
            (context as? UjetBaseActivity)
                ?.findViewById<View>(R.id.toolbar)?.let { toolbar ->
                    val views = arrayListOf<View>()
                    toolbar.findViewsWithText(views, title, View.FIND_VIEWS_WITH_TEXT)
                    views.firstOrNull()
                }
                ?.let { view ->
                    AccessibilityUtil.setHeading(view)
                    if (view is TextView) {
                        val text = view.text.toString()
                        val fragmentManager = parentFragmentManager
                        TouchEventUtil.handleLongPressAndReleaseEvents(
                            view,
                            text,
                            fragmentManager
                        )
                        view.typeface = ujetStyle.typeFace
                    }
                }
        }
    }
}
