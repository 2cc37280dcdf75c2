/*
 * Shows a screen that lists the enabled contact channels and external deflection links as tappable
 * rows, and serves as the view for the channel presenter. onCreate builds a router and a presenter
 * from injected repositories and use cases, and links the two both ways. onResume asks the
 * presenter to load data, and the presenter calls back into the show methods to fill in the title,
 * description and rows. Every showChannels call rebuilds the rows from scratch. A one-time layout
 * listener then measures the content and pads the title so the block sits vertically centered, and
 * only after that are the hidden views shown. Wait-time updates find rows by fixed ids, and alert
 * results come back through onFragmentResult to close the activity.
 */
package co.lorbemex.android.app.channel

import androidx.core.text.HtmlCompat

import android.app.Activity
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import co.lorbemex.android.R
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.app.FragmentHelper
import co.lorbemex.android.app.chat.MarkdownUtil
import co.lorbemex.android.app.common.BaseFragment
import co.lorbemex.android.app.error.AlertDialogFragment
import co.lorbemex.android.app.loadingstate.ChannelType
import co.lorbemex.android.app.loadingstate.LoadingStateFragment
import co.lorbemex.android.clean.domain.audiblemessage.usecase.GetAudibleMessages
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.clean.domain.menu.usecase.GetMenuPath
import co.lorbemex.android.clean.domain.menu.usecase.GetMenus
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenu
import co.lorbemex.android.clean.domain.menu.usecase.SaveSelectedMenu
import co.lorbemex.android.clean.entity.common.Quadruple
import co.lorbemex.android.clean.entity.menu.channel.Channel
import co.lorbemex.android.clean.entity.menu.channel.ChatChannel
import co.lorbemex.android.clean.entity.menu.channel.EmailChannel
import co.lorbemex.android.clean.entity.menu.channel.ExternalDeflectionLinks
import co.lorbemex.android.clean.entity.menu.channel.InstantCallChannel
import co.lorbemex.android.clean.entity.menu.channel.PstnCallChannel
import co.lorbemex.android.clean.entity.menu.channel.ScheduledCallChannel
import co.lorbemex.android.clean.entity.menu.channel.VoicemailChannel
import co.lorbemex.android.common.util.LocaleUtil
import co.lorbemex.android.common.util.TimeUtil
import co.lorbemex.android.commons.domain.ExternalDeflectionLink
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.commons.util.ResizeTextAccessibilityUtil
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.extensions.registerNavigationBarMenu
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.libs.materialcamera.util.Degrees
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.DesignUtil

import cx.ujet.android.markdown.widgets.MarkdownTextView

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.util.Locale

/**
 * Class that shows the information of all enabled channels.
 */
internal class ChannelFragment : BaseFragment(), ChannelContract.View, LoadingStateInteractor {

    /**
     * Created in onCreate and used by every lifecycle, click and update method. It also holds the
     * router, which the lifecycle methods reach as presenter.channelRouter.
     */
    private lateinit var presenter: ChannelPresenter

    /**
     * These view references are set in onCreateView and cleared in onDestroyView, so every use
     * goes through a null check.
     */
    private var titleView: TextView? = null
    private var descriptionView: MarkdownTextView? = null
    private var channelsContainer: LinearLayout? = null
    /**
     * Top padding last applied to the title by the layout listener in showChannels. 0 means
     * nothing has been computed for the current view yet; onDestroyView resets it to 0.
     */
    private var contentTopPadding: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops when there is no activity. The application context is used for every repository
        // and use case lookup below.
        val context = activity?.applicationContext ?: return

        // Resolves to false both when the key is absent and when the fragment has no arguments
        // bundle.
        val fetchMenuDetails = arguments?.getBoolean("fetch_menu_details", false)
            ?: false

        // The router gets its own use case instances, separate from the presenter's. It is then
        // handed to the presenter as the presenter's last argument.
        val router = ChannelRouter(this, activity,
            Configuration.getInstance(), ujetContext,
            LocalRepository.getInstance(context, Configuration.getInstance()),
            Injection.provideUploadRepository(context),
            GetCompany(Injection.provideCompanyRepository(context)),
            apiManager, Injection.provideUseCaseHandler(),
            GetMenus(Injection.provideMenuRepository(context),
                Injection.provideLanguageChooser(context)),
            GetMenuPath(Injection.provideMenuRepository(context),
                Injection.provideLanguageChooser(context)),
            GetSelectedMenu(Injection.provideMenuRepository(context),
                Injection.provideLanguageChooser(context)),
            ChooseLanguage(Injection.provideLanguageChooser(context)),
            Injection.provideDeflectedEventManager(context))

        presenter = ChannelPresenter(
            Configuration.getInstance(), ujetContext,
            LocalRepository.getInstance(context, Configuration.getInstance()),
            apiManager, this, Injection.provideUseCaseHandler(),
            GetCompany(Injection.provideCompanyRepository(context)),
            GetMenus(Injection.provideMenuRepository(context),
                Injection.provideLanguageChooser(context)),
            GetMenuPath(Injection.provideMenuRepository(context),
                Injection.provideLanguageChooser(context)),
            GetSelectedMenu(Injection.provideMenuRepository(context),
                Injection.provideLanguageChooser(context)),
            GetAudibleMessages(Injection.provideAudibleMessageRepository(context),
                Injection.provideLanguageChooser(context)),
            SaveSelectedMenu(Injection.provideMenuRepository(context)),
            this@ChannelFragment, fetchMenuDetails, router)

        // The router can only point back to the presenter once the presenter exists, so this step
        // must follow both constructors.
        presenter.channelRouter.setDelegate(presenter)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.ujet_fragment_channels, container, false)
        UjetViewStyler.styleFragmentBackground(ujetStyle, view)

        titleView = view.findViewById<TextView>(R.id.title_view)
        titleView?.also {
            UjetViewStyler.overrideTypeface(ujetStyle, it)
            UjetViewStyler.stylePrimaryText(ujetStyle, it)
            it.text = getString(R.string.ujet_channel_title)
            // The title starts vertically centered while everything is hidden. The layout listener
            // in showChannels removes this rule once the rows have been measured.
            setTitleCentered(true)
            // INVISIBLE rather than GONE keeps the title in the layout, so its height can be read
            // when the content is centered.
            it.visibility = View.INVISIBLE
        }

        channelsContainer = view.findViewById<LinearLayout>(R.id.channels_container).also {
            // The rows, title and description are revealed together only at the end of the
            // centering pass in showChannels.
            it.visibility = View.INVISIBLE
        }

        descriptionView = view.findViewById<MarkdownTextView>(R.id.description)?.also {
            it.gravity = Gravity.CENTER_HORIZONTAL
            UjetViewStyler.overrideTypeface(ujetStyle, it)
            UjetViewStyler.styleSecondaryText(ujetStyle, it)
            it.setText(R.string.ujet_channel_description)
            it.visibility = View.INVISIBLE
        }

        // The first lambda receives the menu item and uses its title as the heading. The second
        // handles item clicks and reports true only for the exit item, which closes the activity.
        registerNavigationBarMenu(R.menu.ujet_menu_exit, {
            applyMenuItemHeadingOnMainThread(it.title.toString())
        }, {
            when (it) {
                R.id.ujet_menu_item_exit -> {
                    finish()
                    true
                }
                else -> false
            }
        })

        // In landscape the channel list gets 50 dp of padding on the left and right, and 0 on the
        // top and bottom.
        if (Degrees.isLandscape(Degrees.getOrientation(context))) {
            val channelListView = view.findViewById<ScrollView>(R.id.channel_list_view)
            val sidePaddingForLargeDevices =
                DesignUtil.dpToPx(channelListView.context, 50).toInt()
            channelListView.setPadding(sidePaddingForLargeDevices,
                DEFAULT_VALUE,
                DesignUtil.dpToPx(channelListView.context, 50).toInt(),
                DEFAULT_VALUE)
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // The heading is the support string uppercased in the device's default locale, and it is
        // reapplied on every resume.
        applyMenuItemHeadingOnMainThread(getString(R.string.ujet_common_support).uppercase(Locale.getDefault()))
        // resume here is paired with unregisterReceiver in onPause, so the two calls bracket each
        // period the screen is in the foreground.
        presenter.channelRouter.resume()
        // Data is reloaded on every resume. The presenter answers through the show methods below,
        // which rebuild the rows.
        presenter.loadInitialData()
        setupAccessibilityAfterLayout()
    }

    fun setupAccessibilityAfterLayout() {
        // Posting defers the setup until after the work already queued on the main thread, such as
        // the pending layout. By then the toolbar menu item and the first channel row can be
        // found.
        view?.post {
            setupAccessibility()
        }
    }

    /**
     * Sets up keyboard navigation between the toolbar exit item, the first channel
     * and the back button.
     */
    private fun setupAccessibility() {
        val activity = activity ?: return
        // Without a toolbar there is nothing to link, so the method stops.
        val toolbar = activity.findViewById<Toolbar?>(R.id.toolbar) ?: return
        val exitMenuItem = getMenuItemView(toolbar, R.id.ujet_menu_item_exit)

        // From the exit item, the down key moves focus to the first channel row and enter closes
        // the activity.
        AccessibilityUtil.setupKeyboardAccessibility(
            view = exitMenuItem,
            downAction = { focusFirstChannelOnClick() },
            enterAction = { onExitClick() }
        )

        // From the first row, the up key moves focus to the back button. If the container has no
        // rows, the view passed is null.
        AccessibilityUtil.setupKeyboardAccessibility(
            view = channelsContainer?.getChildAt(0),
            upAction = { requestFocusOnClick() }
        )

        // Tab from the back button returns to the first row, which closes the keyboard loop
        // between the three views.
        AccessibilityUtil.setupKeyboardAccessibility(
            view = backButton,
            tabAction = { focusFirstChannelOnClick() }
        )
    }

    /**
     * These key handlers return true so that the key event counts as handled.
     */
    private fun onExitClick(): Boolean {
        finish()
        return true
    }

    private fun requestFocusOnClick(): Boolean {
        backButton?.requestFocus()
        return true
    }

    private fun focusFirstChannelOnClick(): Boolean {
        channelsContainer?.getChildAt(0)?.requestFocus()
        return true
    }

    override fun onPause() {
        super.onPause()
        presenter.channelRouter.unregisterReceiver()
    }

    override fun onDestroy() {
        // The router is destroyed with the fragment rather than with its view, matching its
        // creation in onCreate.
        presenter.channelRouter.destroy()
        super.onDestroy()
    }

    override fun showAfterHoursMessage(title: String?, message: String?) {
        // Works only while the fragment is attached to an activity.
        val context = activity ?: return
        if (!isAdded) return

        // A null title keeps the current title text.
        title?.let { titleView?.text = it }

        descriptionView?.also {
            // The description switches to the remote chat text and link styling even when the
            // message is null.
            UjetViewStyler.styleRemoteChatText(ujetStyle, it)
            UjetViewStyler.styleRemoteChatLinkText(ujetStyle, it)
            message?.run {
                // The message is rendered as markdown with the application context. The flag and
                // tag are passed through to MarkdownUtil as they stand.
                MarkdownUtil.setMessageText(context.applicationContext, it, this,
                    false, "after_hours")
            }
        }
    }

    override fun showChannels(
        enabledChannels: ArrayList<Channel>, callOnlyMobile: Boolean,
        chatOnlyMobile: Boolean, useOptionalTitleMargin: Boolean,
    ) {
        val context = context ?: return
        if (!isAdded) return
        val view = view ?: return
        val container = view.findViewById<LinearLayout?>(R.id.channels_container) ?: return

        // Clearing first means repeated calls, such as one per resume, replace the rows instead of
        // adding duplicates.
        container.removeAllViews()

        for (channel in enabledChannels) {
            // A disabled channel adds no row.
            if (!channel.isEnabled) continue
            // A links channel adds one row per enabled link instead of a single row. Each of those
            // rows carries its link and a null channel, and the channel switch below is skipped.
            if (channel is ExternalDeflectionLinks) {
                channel.links?.also {
                    for (link in it) {
                        if (link.enabled) {
                            var icon = DEFAULT_VALUE
                            // An icon name such as help.png becomes help, which is then looked up
                            // as a drawable in the app's package.
                            link.mobileIconId?.also {
                                // Strip the file extension from the icon name.
                                val iconName = it.indexOf('.').run {
                                    // indexOf finds the first dot, so a name like a.b.png becomes
                                    // a.
                                    if (this >= 0) {
                                        it.substring(0, this)
                                    } else {
                                        it
                                    }
                                }
                                icon = resources.getIdentifier(iconName, "drawable", context.packageName)
                            }
                            // getIdentifier returns 0 when no drawable matches. Because 0 is also
                            // the starting value, a link with no icon name or an unknown one gets
                            // the default links icon.
                            if (icon == DEFAULT_VALUE) {
                                icon = R.drawable.ujet_ic_external_deflection_links
                            }

                            addChannelView(
                                Quadruple(
                                    R.id.ujet_channel_external_deflection_links,
                                    icon,
                                    link.displayName, link.callToAction),
                                callOnlyMobile, chatOnlyMobile, null, link)
                        }
                    }
                }
                continue
            }
            // Each tuple holds the row id, icon resource, title and subtitle. Chat and instant
            // call rows start with the raw waiting-time string. showChatWaitTime and
            // showInstantCallWaitTime later find those rows by these ids and replace the text.
            val tuple = when (channel) {
                is EmailChannel -> Quadruple(
                    R.id.ujet_channel_email,
                    R.drawable.ujet_ic_email,
                    getString(R.string.ujet_channel_menu_email),
                    null
                )
                is ChatChannel -> Quadruple(
                    R.id.ujet_channel_chat,
                    R.drawable.ujet_ic_chat,
                    getString(R.string.ujet_channel_menu_chat),
                    getString(R.string.ujet_channel_menu_waiting_time)
                )
                is InstantCallChannel -> {
                    // The PSTN case after this one shares this title and icon but uses a different
                    // row id, so instant call wait-time updates never reach PSTN rows.
                    Quadruple(
                        R.id.ujet_channel_instant_call,
                        R.drawable.ujet_ic_call_now,
                        getString(R.string.ujet_channel_menu_instant_call),
                        getString(R.string.ujet_channel_menu_waiting_time)
                    )
                }
                is PstnCallChannel -> Quadruple(
                    R.id.ujet_channel_phone_call,
                    R.drawable.ujet_ic_call_now,
                    getString(R.string.ujet_channel_menu_instant_call),
                    null
                )
                is ScheduledCallChannel -> Quadruple(
                    R.id.ujet_channel_scheduled_call,
                    R.drawable.ujet_ic_scheduled,
                    getString(R.string.ujet_channel_menu_scheduled_call),
                    getString(R.string.ujet_channel_menu_scheduled_call_subtitle)
                )
                is VoicemailChannel -> Quadruple(
                    R.id.ujet_channel_voicemail,
                    R.drawable.ujet_ic_voicemail,
                    getString(R.string.ujet_channel_menu_voicemail),
                    null
                )
                else -> throw IllegalArgumentException("Invalid channel type: $channel")
            }

            // Any other channel type has already thrown above, so each remaining channel adds
            // exactly one row.
            addChannelView(tuple, callOnlyMobile, chatOnlyMobile, channel, null)
        }

        // The listener runs after the new rows have been laid out, when the container's height
        // includes them.
        container.viewTreeObserver?.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Remove the listener so that it runs only once.
                    container.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    // Drops the centering rule set in onCreateView, so the title's position now
                    // comes from the top padding computed below.
                    setTitleCentered(false)

                    // Skip re-centering when the optional margin isn't used
                    // and the top padding was already set.
                    if (!useOptionalTitleMargin && contentTopPadding > 0) return

                    // Center the title view, description view and channels container vertically.
                    titleView?.run {
                        setPadding(paddingLeft, DEFAULT_VALUE,
                            paddingRight, paddingBottom)
                    }

                    // A missing view counts as 0 height.
                    val titleViewHeight = titleView?.height ?: 0
                    val descriptionViewHeight = descriptionView?.height ?: 0

                    // contentHeight = title + description + channel list
                    val contentHeight = titleViewHeight +
                        descriptionViewHeight + container.height +
                        resources.getDimensionPixelSize(co.lorbemex.android.ui.UiResourceIds.dimen.ujet_channel_text_start_margin) +
                        resources.getDimensionPixelSize(co.lorbemex.android.ui.UiResourceIds.dimen.ujet_channel_list_view_top_margin)

                    // The margin is taken off both the top and bottom of the fragment view's
                    // height. For example, a 1000 px view with a 40 px margin leaves a viewHeight
                    // of 920.
                    val margin = resources.getDimensionPixelSize(co.lorbemex.android.ui.UiResourceIds.dimen.ujet_channel_top_margin)
                    val viewHeight = this@ChannelFragment.view?.height?.minus(margin * 2) ?: 0

                    // scrollViewMargin is used when the content doesn't fit in the view.
                    val scrollViewMargin = margin + resources.getDimensionPixelSize(
                        co.lorbemex.android.ui.UiResourceIds.dimen.ujet_channel_extra_scrollable_margin
                    )
                    // Worked numbers, with a margin of 40 and an extra scrollable margin of 20 (so
                    // scrollViewMargin is 60): content of 600 in a viewHeight of 920 gives (920 -
                    // 600) / 2 = 160.
                    var centerMargin = (viewHeight - contentHeight) / 2
                    var contentBottomPadding = DEFAULT_VALUE

                    // Content too tall to center falls here: a height of 900 gives 10, which is
                    // under 40. The title then gets a fixed top padding of 60, and the view gets a
                    // bottom padding of 60 minus the view padding dimension.
                    if (centerMargin < margin) {
                        centerMargin = scrollViewMargin
                        contentBottomPadding = scrollViewMargin - resources.getDimensionPixelSize(
                            co.lorbemex.android.ui.UiResourceIds.dimen.ujet_channel_view_padding
                        )
                    } else if (centerMargin < scrollViewMargin * 2) {
                        // Results from the margin up to just under twice scrollViewMargin (40 to
                        // 119 in the example) add half a margin, so 100 becomes 120. The view
                        // keeps its current bottom padding.
                        centerMargin += margin / 2
                        contentBottomPadding = this@ChannelFragment.view?.paddingBottom ?: DEFAULT_VALUE
                    } else {
                        // Larger results add a whole margin, so 160 becomes 200.
                        centerMargin += margin
                        contentBottomPadding = this@ChannelFragment.view?.paddingBottom ?: DEFAULT_VALUE
                    }

                    titleView?.run {
                        // The centering is applied only as the title's top padding.
                        setPadding(paddingLeft, centerMargin, paddingRight, paddingBottom)
                    }

                    this@ChannelFragment.view?.apply {
                        setPadding(paddingLeft, paddingTop, paddingRight, contentBottomPadding)
                    }

                    // Recording the value lets the guard above skip later passes on this view.
                    contentTopPadding = centerMargin

                    // Reveals the three views hidden in onCreateView, inside a coroutine tied to
                    // the fragment's lifecycle scope.
                    lifecycleScope.launch {
                        // Short delay before showing the views
                        delay(5)

                        container.visibility = View.VISIBLE
                        titleView?.visibility = View.VISIBLE
                        descriptionView?.visibility = View.VISIBLE
                    }
                }
            })
    }

    /**
     * Toggles CENTER_VERTICAL on the title's RelativeLayout params and assigns them back, because
     * setting layoutParams is what requests a new layout.
     */
    fun setTitleCentered(centered: Boolean) {
        val layoutParams = titleView?.layoutParams as? RelativeLayout.LayoutParams

        if (centered) {
            layoutParams?.addRule(RelativeLayout.CENTER_VERTICAL)
        } else {
            layoutParams?.removeRule(RelativeLayout.CENTER_VERTICAL)
        }

        titleView?.layoutParams = layoutParams
    }

    /**
     * Adds a view for a single channel or external deflection link to the channels container.
     */
    @Suppress("ComplexMethod")
    fun addChannelView(
        item: Quadruple<*, *, *, *>, callOnlyMobile: Boolean,
        chatOnlyMobile: Boolean, channel: Channel?,
        link: ExternalDeflectionLink?,
    ) {
        // Does nothing unless the fragment is attached and both its view and the container exist.
        val context = context ?: return
        if (!isAdded) return
        val view = view ?: return
        val layout = view.findViewById<LinearLayout>(R.id.channels_container) ?: return
        // Inflated without a parent. Layout params are supplied when the row is added at the end.
        val channelView = LayoutInflater.from(context)
            .inflate(R.layout.ujet_channel_list_item, null)
        val channelIconView = channelView.findViewById<ImageView>(R.id.channel_icon)
        val channelNameView = channelView.findViewById<TextView>(R.id.channel_name)
        val channelDescriptionView = channelView.findViewById<TextView>(R.id.channel_description)
        // Quadruple members are untyped, so they are cast back here. A null id or icon drops the
        // row.
        val channelViewId = item.first as Int?
        val channelIconId = item.second as Int?
        val channelName = item.third as String?
        val channelDescription = item.fourth as String?

        if (channelViewId == null || channelIconId == null) return

        channelView.id = channelViewId
        // setOnClickListener also makes the view clickable, so the disabled branches below must
        // set isClickable to false after this call.
        channelView.setOnClickListener {
            onChannelOrLinkClick(channel, link, view = it)
        }
        channelView.visibility = View.VISIBLE

        // Channel rows get a two-state icon, while link rows show the resource as it is.
        if (channel != null) {
            val drawable = context.run {
                ContextCompat.getDrawable(this, channelIconId)
            }
            // newDrawable on the shared constant state gives separate instances, so the color
            // filter on the selected copy leaves the unselected copy untinted.
            val constantState = drawable?.constantState
            if (drawable != null && constantState != null) {
                val unselectedState = constantState.newDrawable()
                val selectedState = constantState.newDrawable().also {
                    it.colorFilter = PorterDuffColorFilter(
                        ujetStyle.channelIconColor,
                        PorterDuff.Mode.SRC_ATOP
                    )
                }
                channelIconView.setImageDrawable(
                    DesignUtil.getStateListDrawable(unselectedState, selectedState)
                )
            } else {
                // If the icon cannot be loaded, the row is left with no image.
                channelIconView.setImageDrawable(null)
            }
        } else {
            channelIconView.setImageResource(channelIconId)
        }

        // At a combined font and display scale of 2.75 or more, the icon is removed from the
        // layout entirely.
        channelIconView.visibility = if (ResizeTextAccessibilityUtil.getFontAndDisplaySize(context) >= 2.75f) {
            View.GONE
        } else {
            View.VISIBLE
        }

        // A null or empty name hides the name view and skips the button role. The description
        // below follows the same rule.
        if (channelName?.isNotEmpty() == true) {
            channelNameView.text = channelName
            AccessibilityUtil.addButtonRole(channelNameView)
            channelNameView.visibility = View.VISIBLE
        } else {
            channelNameView.visibility = View.GONE
        }

        if (channelDescription?.isNotEmpty() == true) {
            channelDescriptionView.text = channelDescription
            channelDescriptionView.visibility = View.VISIBLE
        } else {
            channelDescriptionView.visibility = View.GONE
        }

        UjetViewStyler.overrideTypeface(ujetStyle, channelNameView)
        UjetViewStyler.overrideTypeface(ujetStyle, channelDescriptionView)

        // Only the call-only-mobile branch assigns this, so rows in the other branches get a null
        // description background.
        var descriptionBackground: StateListDrawable? = null

        // This condition does not depend on the channel. When it holds, every row added in this
        // showChannels call, links included, is drawn disabled and is not clickable.
        if (callOnlyMobile && !chatOnlyMobile) {
            channelView.background = createButtonBackground(isDisabled = true)
            channelView.isClickable = false
            channelNameView.setTextColor(ujetStyle.disabledTextColor)
            channelDescriptionView.setTextColor(ujetStyle.textLoadingViewColor)
            val borderWidth = resources.getDimensionPixelSize(co.lorbemex.android.ui.UiResourceIds.dimen.ujet_channel_button_stroke)
            val borderRadius = ujetStyle.buttonRadius

            descriptionBackground = DesignUtil.getStateListDrawable(
                DesignUtil.createRoundedRectangleDrawable(
                    ujetStyle.textLoadingViewColor, /* backgroundColor = */
                    ujetStyle.textLoadingViewColor, /* borderColor = */
                    borderWidth,
                    borderRadius),
                DesignUtil.createRoundedRectangleDrawable(
                    ujetStyle.textFocusBackgroundColor, /* backgroundColor = */
                    ujetStyle.pickerSeparatorColor,     /* borderColor = */
                    borderWidth,
                    borderRadius))

            channelDescriptionView.background = descriptionBackground
        } else if (channel is InstantCallChannel && presenter.isInstantCallUnavailable()) {
            // An instant call row is disabled while the presenter reports instant calls
            // unavailable, and its subtitle becomes the connectivity error.
            // showInstantCallWaitTime returns early in that state, so this text stays.
            channelView.background = createButtonBackground(isDisabled = true)
            channelView.isClickable = false
            channelNameView.setTextColor(ujetStyle.disabledTextColor)
            channelDescriptionView.text =
                getString(R.string.ujet_error_insufficient_data_connectivity)
            channelDescriptionView.setTextColor(ujetStyle.disabledTextColor)
            channelDescriptionView.background = descriptionBackground
        } else {
            // In enabled rows, the name color switches between the primary color and white through
            // a color state list.
            channelView.background = createButtonBackground(isDisabled = false)
            channelView.isClickable = true
            channelNameView.setTextColor(DesignUtil.getColorStateList(ujetStyle.colorPrimary,
                DesignUtil.getColor(context, co.lorbemex.android.ui.UiResourceIds.color.ujet_white)))
            UjetViewStyler.styleSecondaryText(ujetStyle, channelDescriptionView)
            channelDescriptionView.background = descriptionBackground
        }

        // Apply the bottom margin to each channel view.
        val params = layout.layoutParams as FrameLayout.LayoutParams
        // Sets the bottom margin on the container's own layout params object and passes that same
        // object to addView for the new row.
        params.setMargins(
            0, 0, 0,
            resources.getDimensionPixelSize(co.lorbemex.android.ui.UiResourceIds.dimen.ujet_channel_list_view_bottom_margin)
        )

        layout.addView(channelView, params)
    }

    /**
     * A channel takes precedence. The link is used only when the channel is null, and when both
     * are null the click does nothing.
     */
    private fun onChannelOrLinkClick(channel: Channel?, link: ExternalDeflectionLink?, view: View) {
        channel?.also {
            presenter.onChannelClicked(it)
        } ?: run {
            link?.also {
                presenter.onExternalDeflectionLinkClicked(it)
            }
        }
    }

    /**
     * Forwards the menus to the loading fragment found under the tag used in showLoadingState.
     * Nothing happens when that fragment is not present.
     */
    override fun onMenusLoaded(response: GetMenus.ResponseValue) {
        val loadingFragment = parentFragmentManager
            .findFragmentByTag("LoadingStateFragment") as? LoadingStateFragment
        loadingFragment?.presenter?.onMenusLoaded(response)
    }

    override fun showLoadingState(channelType: ChannelType) {
        // The channel type is passed under the channel_type key as its enum name.
        val loadingFragment = LoadingStateFragment().also {
            it.arguments = Bundle().apply {
                putString("channel_type", channelType.name)
            }
        }

        // Replaces this fragment through FragmentHelper under the same tag that onMenusLoaded
        // looks up.
        FragmentHelper.replaceFragment(this, loadingFragment, "LoadingStateFragment")
    }

    /**
     * Both alert dialogs are created with TAG and SHOW_MENU_REQUEST_CODE. An OK result from either
     * one closes the activity when isActive() holds.
     */
    override fun onFragmentResult(requestKey: String, result: Bundle) {
        if (TAG == requestKey) {
            val requestCode = result.getInt("request_code")
            val resultCode = result.getInt("result_code")
            if (SHOW_MENU_REQUEST_CODE == requestCode &&
                Activity.RESULT_OK == resultCode &&
                isActive()
            ) {
                finish()
            }
        }
    }

    /**
     * Builds a two-state rounded background. The first drawable varies with isDisabled, while the
     * second always uses the primary color with the normal channel border.
     */
    fun createButtonBackground(isDisabled: Boolean): StateListDrawable {
        val borderWidth = resources.getDimensionPixelSize(co.lorbemex.android.ui.UiResourceIds.dimen.ujet_channel_button_stroke)
        val borderRadius = ujetStyle.buttonRadius
        val backgroundColor: Int
        val borderColor: Int

        if (isDisabled) {
            backgroundColor = ujetStyle.disabledChannelViewColor
            borderColor = ujetStyle.disabledChannelViewColor
        } else {
            backgroundColor = ujetStyle.pickerBackgroundColor
            borderColor = ujetStyle.channelBorderColor
        }

        return DesignUtil.getStateListDrawable(
            DesignUtil.createRoundedRectangleDrawable(
                backgroundColor,    /* backgroundColor = */
                borderColor,        /* borderColor = */
                borderWidth,
                borderRadius),
            DesignUtil.createRoundedRectangleDrawable(
                ujetStyle.colorPrimary,                 /* backgroundColor = */
                ujetStyle.channelBorderColor,    /* borderColor = */
                borderWidth,
                borderRadius))
    }

    override fun showMenuUpdatedToast() {
        val activity = activity ?: return
        // The toast is shown only while the fragment is attached.
        if (!isAdded) return

        Toast.makeText(activity, R.string.ujet_menu_updated_alert, Toast.LENGTH_LONG).show()
    }

    /**
     * Shows the chat wait time in the chat channel's description.
     */
    override fun showChatWaitTime(queuePosition: Int) {
        // The row is found through the container and the chat id assigned in showChannels. When
        // there is no chat row, the update is dropped.
        if (view?.findViewById<View>(R.id.channels_container)
                ?.findViewById<View>(R.id.ujet_channel_chat)
                ?.findViewById<TextView>(R.id.channel_description) != null
        ) {
            // A negative queue position fills the waiting-time format with an empty string, so
            // only the fixed text remains. For example, -1 shows the label without a time.
            val statusText = if (queuePosition < 0) {
                HtmlCompat.fromHtml(
                    getString(R.string.ujet_channel_menu_waiting_time, ""),
                    0
                ).toString()
            } else {
                // Without an activity the text falls back to an empty string, which clears the
                // subtitle.
                activity?.run {
                    val waitTimeMinutes =
                        TimeUtil.formatWaitTime(this, queuePosition)
                    // The formatted string is parsed as HTML and turned back into plain text, so
                    // any markup in the resource is removed.
                    HtmlCompat.fromHtml(
                        getString(R.string.ujet_channel_menu_waiting_time, waitTimeMinutes),
                        0
                    ).toString()
                } ?: ""
            }
            view?.findViewById<View>(R.id.channels_container)
                ?.findViewById<View>(R.id.ujet_channel_chat)
                ?.findViewById<TextView>(R.id.channel_description)
                ?.also {
                    it.text = statusText
                }
        }
    }

    /**
     * Returns true when the fragment is detached and false when the host is another activity type.
     * Otherwise it asks the host's voipAvailability whether to skip the test at this probability,
     * and defaults to true when that is null.
     */
    override fun isVoipAvailable(probability: Double): Boolean {
        val activity = activity ?: return true

        if (!isAdded) return true

        return if (activity is UjetActivity) {
            activity.voipAvailability?.shouldSkipTest(probability) ?: true
        } else {
            false
        }
    }

    override fun showInstantCallWaitTime(queuePosition: Int) {
        // Returning early leaves the connectivity error text set in addChannelView untouched.
        if (presenter.isInstantCallUnavailable()) {
            return
        }
        val instantCall = R.id.ujet_channel_instant_call

        if (view?.findViewById<View>(R.id.channels_container)
                ?.findViewById<View>(instantCall)
                ?.findViewById<TextView>(R.id.channel_description) != null
        ) {
            // Uses the same formatting as showChatWaitTime, applied to the instant call row
            // instead.
            val statusText = if (queuePosition < 0) {
                HtmlCompat.fromHtml(
                    getString(R.string.ujet_channel_menu_waiting_time, ""),
                    0
                ).toString()
            } else {
                activity?.let {
                    val waitTimeMinutes =
                        TimeUtil.formatWaitTime(it, queuePosition)
                    HtmlCompat.fromHtml(
                        getString(R.string.ujet_channel_menu_waiting_time, waitTimeMinutes),
                        0
                    ).toString()
                } ?: ""
            }

            view?.findViewById<View>(R.id.channels_container)
                ?.findViewById<View>(instantCall)
                ?.findViewById<TextView>(R.id.channel_description)
                ?.also {
                    it.text = statusText
                }
        }
    }

    /**
     * The message string is read before the attached check. The dialog's result comes back through
     * onFragmentResult.
     */
    override fun showInsufficientConnectivityAlert() {
        val message = getString(R.string.ujet_error_insufficient_data_connectivity)

        if (!isAdded) return

        val fragment = AlertDialogFragment.newInstance(
            TAG,
            SHOW_MENU_REQUEST_CODE,
            message,
            true
        )

        fragment.show(parentFragmentManager, "AlertDialogFragment")
    }

    override fun showChannelDescription(description: String?, channelType: ChannelType?) {
        if (!isAdded) return

        // Both call types share one string, and a null or any other type uses the generic
        // description.
        val stringResId: Int = when (channelType) {
            ChannelType.ChannelPstnCall,
            ChannelType.ChannelCall -> R.string.ujet_channel_description_call
            ChannelType.ChannelScheduleCall -> R.string.ujet_channel_description_scheduled_call
            ChannelType.ChannelChat -> R.string.ujet_channel_description_chat
            ChannelType.ChannelEmail -> R.string.ujet_channel_description_email
            ChannelType.ChannelVoiceMail -> R.string.ujet_channel_description_voicemail
            else -> R.string.ujet_channel_description
        }

        descriptionView?.gravity = Gravity.CENTER_HORIZONTAL
        // The description fills the format placeholder, and the result is parsed as HTML.
        descriptionView?.text = HtmlCompat.fromHtml(
            getString(stringResId, description),
            0
        )
    }

    // Reverses the breadcrumb order for right-to-left locales.
    override fun reversePathForRtl(breadCrumb: String?): String? {
        // For example, Home / Billing / Refunds in a right-to-left locale becomes Refunds /
        // Billing / Home. Without a context the direction is null, and the text is returned
        // unchanged.
        val currentLocale = context?.let { LocaleUtil.getCurrentLocale(it) }
        val direction = currentLocale?.let { TextUtils.getLayoutDirectionFromLocale(it) }
        return if (direction == View.LAYOUT_DIRECTION_RTL) {
            breadCrumb?.let {
                // Segments must be joined by exactly a space, slash and space. Any other separator
                // leaves the string as one segment, so it is returned as it was.
                val pathList = breadCrumb.split(" / ")
                pathList.reversed().joinToString(" / ")
            }
        } else {
            breadCrumb
        }
    }

    override fun restartActivity() {
        val activity = activity ?: return
        if (!isAdded) return

        // The intent is read before finish, so the same screen can start again with its original
        // extras.
        val intent = activity.intent
        activity.finish()

        // Started from the fragment right after the activity is told to finish.
        startActivity(intent)
    }

    override fun finish() {
        // Closes the host activity and is skipped when the fragment is detached. The exit menu
        // item, the exit key handler and onFragmentResult all route through here.
        val activity = activity ?: return
        if (!isAdded) return

        activity.finish()
    }

    override fun showMenuDisabledAlert() {
        val message = getString(R.string.ujet_menu_disabled)

        if (!isAdded) return

        // Uses the same request key and code as showInsufficientConnectivityAlert, so an OK result
        // here also closes the activity through onFragmentResult.
        val fragment = AlertDialogFragment.newInstance(
            TAG,
            SHOW_MENU_REQUEST_CODE,
            message,
            true
        )

        fragment.show(parentFragmentManager, "AlertDialogFragment")
    }

    /**
     * The presenter outlives the view, so only view references and view layout state are cleared here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        titleView = null
        descriptionView = null
        channelsContainer = null
        // Resetting this to 0 makes the next view run its centering pass in full.
        contentTopPadding = 0
    }

    companion object {
        /**
         * 0 serves both as zero padding and as the no-resource value that getIdentifier returns.
         */
        private const val DEFAULT_VALUE = 0
        /**
         * Used as the request key for the alert dialogs and checked in onFragmentResult.
         */
        private const val TAG = "ChannelFragment"
        /**
         * Request code carried by both alert dialogs and matched in onFragmentResult.
         */
        private const val SHOW_MENU_REQUEST_CODE = 1000
    }
}
