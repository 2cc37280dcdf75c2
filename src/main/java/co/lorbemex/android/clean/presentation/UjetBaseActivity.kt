/*
 * Abstract base activity that gives every screen the same window, orientation, locale and
 * font-scale behaviour. attachBaseContext may replace the incoming context with one whose font
 * scale is clamped. onCreate records the starting locale, subscribes to the language chooser,
 * registers a close broadcast receiver and an auto-rotate settings observer, runs the subclass's
 * setUpLayout, and then makes the window edge-to-edge with a styled status bar. onDestroy removes
 * all three registrations, and onPause puts the recorded locale back. Subclasses call
 * setupRootInsets to pad their root view and toolbar for the system bars.
 */
package co.lorbemex.android.clean.presentation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.database.ContentObserver
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.ScrollView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import co.lorbemex.android.common.util.LocaleUtil
import co.lorbemex.android.commons.util.ResizeTextAccessibilityUtil
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.modulemanager.EntryPointFactory
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.util.DesignUtil

import java.util.Locale

/**
 * Subclasses must implement setUpLayout, which onCreate calls before super.onCreate; onStart,
 * onStop, onWindowFocusChanged and attachBaseContext are final.
 */
@Suppress("LeakingThis")
abstract class UjetBaseActivity() : AppCompatActivity() {
    /**
     * Set at the start of onCreate and restored by onPause; reading it before onCreate throws.
     */
    lateinit var originLocale: Locale
        private set
    /**
     * Runs on the main looper whenever the accelerometer rotation setting changes. It follows the
     * sensor only when auto-rotate reads 1 and landscape is not disabled; for example, auto-rotate
     * on with disableLandscapeOrientation true still gives portrait.
     */
    private val autoRotationObserver: ContentObserver =
        object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                requestedOrientation = if (isAutoRotationOn(this@UjetBaseActivity) &&
                    !Configuration.instance.disableLandscapeOrientation
                ) {
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
        }
    /**
     * True only between super.onPause and super.onResume; onWindowFocusChanged reads it.
     */
    private var isPaused = false
    /**
     * Starts true on each instance, so a recreated activity sets its orientation once more in
     * onCreate.
     */
    private var orientationPending = true

    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Finishes this screen when the close broadcast arrives through LocalBroadcastManager.
            if ("co.lorbemex.broadcast.close_sdk" == intent.action) {
                finish()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        originLocale = LocaleUtil.getCurrentLocale(this)
        subscribeToInjection()
        setFinishOnTouchOutside(false)
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(broadcastReceiver, IntentFilter("co.lorbemex.broadcast.close_sdk"))

        // Passing true also reports changes to descendant URIs; onDestroy unregisters the
        // observer.
        contentResolver.registerContentObserver(
            Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
            true, autoRotationObserver
        )

        // Subclass layout runs before super.onCreate and before the window setup below.
        setUpLayout()
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false)

        // API 30 and above use the window call; older versions set layout flags so content still
        // draws behind the status and navigation bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        window.statusBarColor = getStyle().colorPrimary
        // Does nothing unless hideStatusBar is configured.
        applyImmersiveMode()
        // Uses the same rule as the rotation observer, so the first orientation matches a later
        // settings change.
        if (orientationPending) {
            requestedOrientation =
                if (isAutoRotationOn(this) && !Configuration.instance.disableLandscapeOrientation) {
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            orientationPending = false
        }
    }

    abstract fun setUpLayout()

    /**
     * Returns silently if rootId is not found. Each inset dispatch pads the root's left, right and
     * bottom, and the bottom uses the larger of the system bar and cutout insets; for example, a
     * 48 px navigation bar and a 0 px cutout give 48. Top padding stays 0 because the toolbar or
     * the added status bar view covers the top.
     */
    fun setupRootInsets(
        rootId: Int,
        toolbarId: Int? = null,
        addStatusBarView: Boolean = false,
    ) {
        val rootView = findViewById<ViewGroup>(rootId) ?: return
        // Captured by the listener, so the status bar view is added on the first dispatch only,
        // even though insets are dispatched many times.
        var statusBarAdded = false
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, windowInsets ->
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val displayCutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
            val bottomPadding = maxOf(systemBars.bottom, displayCutout.bottom)

            toolbarId?.let { id ->
                rootView.findViewById<Toolbar>(id)?.let { toolbar ->
                    val typedValue = TypedValue()
                    // If actionBarSize cannot be resolved, the height falls back to 56 dp; at
                    // density 2.75 that gives 154 px. The top inset is then added to the height
                    // and to the top padding.
                    val actionBarHeight = if (toolbar.context.theme.resolveAttribute(
                            android.R.attr.actionBarSize,
                            typedValue,
                            true
                        )
                    ) {
                        TypedValue.complexToDimensionPixelSize(
                            typedValue.data,
                            toolbar.resources.displayMetrics
                        )
                    } else {
                        (56 * toolbar.resources.displayMetrics.density).toInt()
                    }

                    // Adjust the height of the toolbar
                    toolbar.layoutParams.height = actionBarHeight + systemBars.top

                    // Update the toolbar's padding
                    toolbar.setPadding(
                        toolbar.paddingLeft,
                        systemBars.top,
                        toolbar.paddingRight,
                        toolbar.paddingBottom
                    )

                    // Request layout update for the toolbar
                    toolbar.requestLayout()
                }
            }
            // This view is inserted at index 0 of the content's first child, or of a ScrollView's
            // child. It is not inserted into the view found by rootId, and any other structure
            // throws. Its height comes from DesignUtil, not from this dispatch's insets.
            if (addStatusBarView && !statusBarAdded) {
                statusBarAdded = true
                val statusBarView = View(this).apply {
                    setBackgroundColor(getStyle().colorPrimary)
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        DesignUtil.getSystemBarInsets(context).top
                    )
                }
                (findViewById<ViewGroup>(android.R.id.content)
                    ?.getChildAt(0) as? ViewGroup)?.let { rootView ->
                    if (rootView is ScrollView) {
                        (rootView.getChildAt(0) as? ViewGroup)?.addView(statusBarView, 0)
                            ?: throw IllegalStateException("ScrollView must contain a ViewGroup as its child")
                    } else {
                        rootView.addView(statusBarView, 0)
                    }
                } ?: throw IllegalStateException("Root view must be a ViewGroup")
            }
            // Apply padding to the content
            view.setPadding(systemBars.left, 0, systemBars.right, bottomPadding)
            // Returning CONSUMED stops these insets from reaching the root's children.
            WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * Looks up the configuration entry point on every call and passes it to UjetStyle.getInstance.
     */
    fun getStyle(): UjetStyle {
        val entryPoint =
            EntryPointFactory.provideEntryPoint(
                co.lorbemex.android.modulemanager.entrypoints.configuration.Configuration::class.java
            )
        return UjetStyle.getInstance(this, entryPoint)
    }

    fun applyImmersiveMode() {
        if (!Configuration.instance.hideStatusBar) return

        val decorView  = window.decorView

        // On API 30 and above the status bar is hidden, and a decor listener hides it again
        // whenever insets show it. Older versions assign FULLSCREEN, which replaces the layout
        // flags that onCreate set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            decorView.windowInsetsController?.let { controller ->
                controller.hide(WindowInsets.Type.statusBars())
            }
            decorView.setOnApplyWindowInsetsListener { view, windowInsets ->
                applyDecorInsets(decorView, view, windowInsets)
            }
        } else {
            @Suppress("DEPRECATION")
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    /**
     * Kept as a single field so the same reference is passed to subscribe and to unsubscribe.
     * Locale changes are ignored once the screen is finishing or destroyed.
     */
    private val languageListener: (String?) -> Unit = { localeId ->
        notifyIfAlive(this, localeId)
    }

    /**
     * Subscribes this screen once; onDestroy unsubscribes it.
     */
    fun subscribeToInjection() {
        // Also called from onNewIntent and onResume with the same listener.
        Injection.provideLanguageChooser(this).subscribe(languageListener)
    }

    override fun onDestroy() {
        Logger.log("onDestroy %s", javaClass.simpleName)
        // Undoes the language, broadcast and rotation registrations made in onCreate before the
        // platform teardown.
        Injection.provideLanguageChooser(this).unsubscribe(languageListener)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        contentResolver.unregisterContentObserver(autoRotationObserver)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        subscribeToInjection()
        Logger.log("onNewIntent %s", javaClass.simpleName)
    }

    override fun onPause() {
        // Restores the locale captured in onCreate before the screen is paused.
        LocaleUtil.setLocale(this, originLocale)
        Logger.log("onPause %s", javaClass.simpleName)
        super.onPause()
        isPaused = true
    }

    override fun onResume() {
        subscribeToInjection()
        super.onResume()
        isPaused = false
        Logger.log("onResume %s", javaClass.simpleName)
    }

    final override fun onStart() {
        super.onStart()
        Logger.log("onStart %s", javaClass.simpleName)
    }

    final override fun onStop() {
        val logger = Logger.ujetLogger
        // Flushes the logger only if one exists, before the stop is logged.
        logger?.flush()
        Logger.log("onStop %s", javaClass.simpleName)
        super.onStop()
    }

    final override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Reapplies the hidden status bar when focus is lost while the screen is not paused, for
        // example to a dialog.
        if (!hasFocus && !isPaused) {
            applyImmersiveMode()
        }
    }

    open fun applyLocale(localeId: String?): Boolean {
        // Short-circuits, so updateLocale is not called for a finishing or destroyed screen or a
        // null id; in those cases the result is false.
        return !isFinishing && !isDestroyed && localeId != null && LocaleUtil.updateLocale(this, localeId)
    }

    final override fun attachBaseContext(newBase: Context) {
        var localContext = newBase
        val resizeAccessibility = ResizeTextAccessibilityUtil
        // Font scale is handled only when the resize configuration has changed. Both adjustment
        // flags are reset first, so they describe only this call.
        if (resizeAccessibility.isResizeAccessibilityConfigUpdated(newBase)) {
            resizeAccessibility.isFontSizeAdjustedAfterExceeding = false
            resizeAccessibility.isFontSizeAdjustedAfterShrunken = false
            val configuration = newBase.resources.configuration
            // A scale above the limit is clamped to the maximum and saved with the density factor.
            // The configuration object of newBase is changed in place.
            if (resizeAccessibility.isFontSizeExceededLimit(newBase) && configuration != null) {
                configuration.fontScale = resizeAccessibility.getMaxFontSize(newBase)
                resizeAccessibility.saveResizeAccessibilityConfig(
                    newBase,
                    configuration.fontScale,
                    resizeAccessibility.getDisplayDensityScaleFactor(newBase)
                )
                resizeAccessibility.isFontSizeAdjustedAfterExceeding = true
                localContext = newBase.createConfigurationContext(configuration)
            }
            // A scale below the limit is reset to 1.0; if both checks pass, this branch runs last
            // and its 1.0 wins.
            if (resizeAccessibility.isFontSizeShrunkenBelowLimit(newBase) && configuration != null) {
                configuration.fontScale = 1.0f
                resizeAccessibility.saveResizeAccessibilityConfig(
                    newBase,
                    1.0f,
                    resizeAccessibility.getDisplayDensityScaleFactor(newBase)
                )
                resizeAccessibility.isFontSizeAdjustedAfterShrunken = true
                localContext = newBase.createConfigurationContext(configuration)
            }
            // When neither branch adjusted the scale, the current scale is saved with false as the
            // last argument.
            if (!resizeAccessibility.isFontSizeAdjustedAfterExceeding &&
                !resizeAccessibility.isFontSizeAdjustedAfterShrunken
            ) {
                if (configuration == null) return
                resizeAccessibility.saveResizeAccessibilityConfig(
                    newBase,
                    configuration.fontScale,
                    resizeAccessibility.getDisplayDensityScaleFactor(newBase),
                    false
                )
            }
        }
        // localContext is still newBase unless a branch built a configuration context.
        super.attachBaseContext(localContext)
    }


    companion object {

        /**
         * Fallback for a missing rotation setting, so an absent value counts as off.
         */
        const val DEFAULT_FLAG = 0

        init {
            // Runs once when the class is loaded, before any instance exists.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        /**
         * True only when the setting reads exactly 1.
         */
        private fun isAutoRotationOn(activity: UjetBaseActivity): Boolean =
            Settings.System.getInt(
                activity.contentResolver,
                Settings.System.ACCELEROMETER_ROTATION, DEFAULT_FLAG
            ) == 1

        private fun notifyIfAlive(activity: UjetBaseActivity, localeId: String?) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                activity.applyLocale(localeId)
            }
        }

        // Keeps the status bar hidden whenever it becomes visible again
        @RequiresApi(Build.VERSION_CODES.R)
        @JvmStatic
        private fun applyDecorInsets(
            decorView: View,
            view: View,
            windowInsets:
            WindowInsets
        ): WindowInsets {
            // If insets show the status bar, it is hidden again; decorView then applies the insets
            // as usual and that result is returned.
            if (windowInsets.isVisible(WindowInsets.Type.statusBars())) decorView.windowInsetsController?.hide(
                WindowInsets.Type.statusBars()
            )
            return decorView.onApplyWindowInsets(windowInsets)
        }

    }
}
