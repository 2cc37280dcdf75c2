/*
 * Hosts the chat screen. It styles the toolbar and its back control from the configured chat
 * styles, reads connection-error extras from the launching intent, and shows a ChatFragment under
 * the tag "ChatFragment" built from those errors. readErrorExtras fills errorMessage and
 * errorType, which onCreate and onNewIntent then pass into ChatFragment.newInstance, so it must
 * run before each fragment is made. The back key and Up navigation share one rule: pop the back
 * stack while it holds more than one entry, otherwise finish, and an EmailFragment gets the back
 * key first. startChat is the entry point and launches the screen only while UjetChatService is
 * running.
 */
package co.lorbemex.android.app.chat

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import co.lorbemex.android.R
import co.lorbemex.android.clean.presentation.UjetBaseActivity
import co.lorbemex.android.clean.presentation.email.EmailFragment
import co.lorbemex.android.common.util.ServiceUtil
import co.lorbemex.android.common.util.WebViewUtil
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.modulemanager.EntryPointFactory
import co.lorbemex.android.modulemanager.common.ui.UjetStylesOptions
import co.lorbemex.android.modulemanager.entrypoints.configuration.Configuration
import co.lorbemex.android.service.UjetChatService
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.util.StyleUtil
import java.util.Locale

/**
 * Represents the chat interface.
 */
class UjetChatActivity : UjetBaseActivity() {

    /**
     * Message handed to ChatFragment. It stays null until an intent carrying "error_code" is read,
     * and it keeps its last value when a later intent has no such extra.
     */
    private var errorMessage: String? = null
    /**
     * True only when the error was a 409 with a non-empty message, so the fragment gets the sent
     * text instead of the generic connect-failure string.
     */
    private var errorType = false


    /**
     * Updates the two error fields only when the intent has an "error_code" extra; a null intent
     * or one without it leaves them unchanged. Code 409 with message "Busy" gives errorType true
     * and errorMessage "Busy", while 409 with an empty message, or code 500, gives false and the
     * generic string.
     */
    private fun readErrorExtras(intent: Intent?) {
        intent?.takeIf {  it.hasExtra("error_code") }?.let {
            // If the extra holds no Int, getIntExtra returns defaultErrorCode 0, which falls into
            // the generic branch.
            val errorCode = it.getIntExtra("error_code",
                defaultErrorCode
            )
            val msg =
                if (it.hasExtra("error_message")) it.getStringExtra(
                    "error_message"
                ) else null
            // HTTP 409 Conflict keeps the message sent with the error
            if (errorCode == 409 && msg != null && msg.isNotEmpty()) {
                errorType = true
                errorMessage = msg
            } else {
                errorType = false
                errorMessage =
                    getString(R.string.ujet_error_chat_connect_fail_android)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme applies to the views the layout makes only when set before them.
        setTheme(R.style.Theme_UjetButton_GroupedQuickReplyListButton)
        setContentView(R.layout.ujet_activity_chat)
        setupRootInsets(R.id.bottom_sheet_container, R.id.toolbar)
        val toolBar: Toolbar = findViewById(R.id.toolbar)
        toolBar.setBackgroundColor(getStyle().colorPrimary)
        setSupportActionBar(toolBar)
        val context = applicationContext

        if (context != null) {
            val stylesOptions: UjetStylesOptions? = UjetStyle.getInstance(
                context,
                EntryPointFactory.provideEntryPoint(Configuration::class.java)
            ).customStylesOptions
            // The back control shows unless the style sets visible to false; any null link in the
            // chain keeps the default of true.
            val showBackButton = stylesOptions?.chatStyles?.backButton?.visible ?: true
            val resourceUrl = stylesOptions?.chatStyles?.backButton?.image
            // A resource id of 0 is skipped below, so the default Up indicator stays in place.
            val resourceId = StyleUtil.getDrawableResIdByName(context, resourceUrl)

            val actionBar = supportActionBar

            actionBar?.apply {
                setTitle(getString(R.string.ujet_chat_title).uppercase(Locale.ROOT))
                setDisplayHomeAsUpEnabled(showBackButton)
                if (resourceId != 0) {
                    try {
                        val drawable = AppCompatResources.getDrawable(context, resourceId)
                        // The cast throws for drawables that are not BitmapDrawable, such as
                        // vectors; the catch then sets the resource id directly, unscaled.
                        val bitmap = (drawable as BitmapDrawable).bitmap
                        // The custom indicator is scaled to a fixed 50 by 50 pixels with filtering
                        // on.
                        val heightWidth = 50
                        setHomeAsUpIndicator(BitmapDrawable(resources,
                            Bitmap.createScaledBitmap(bitmap, heightWidth, heightWidth,true)))
                    } catch (ex: Exception) {
                        setHomeAsUpIndicator(resourceId)
                    }
                }
            }

        }

        // Must run before the fragment is created so that newInstance receives this intent's error
        // values.
        readErrorExtras(intent)
        // After recreation the fragment manager restores the existing ChatFragment, so this check
        // keeps a second copy from being added.
        if (supportFragmentManager.findFragmentByTag(
                "ChatFragment"
            ) == null
        ) {
            supportFragmentManager.beginTransaction().setCustomAnimations(
                R.anim.ujet_anim_slide_out_left,
                R.anim.ujet_anim_slide_in_right
            )
                .add(
                    R.id.fragment_container,
                    ChatFragment.newInstance(errorMessage, errorType),
                    "ChatFragment"
                ).commit()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only the first down event of a back press is handled; auto-repeats from a held key go to
        // the superclass. Every branch returns true, so the press is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            val emailFragment =
                supportFragmentManager.findFragmentByTag("EmailFragment")
            // An open EmailFragment handles back itself, ahead of any back stack pop.
            if (emailFragment is EmailFragment) {
                emailFragment.onBackPressed()
            } else if (supportFragmentManager.backStackEntryCount > 1) {
                supportFragmentManager.popBackStack()
            } else {
                finish()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Logger.d("Started the chat activity with new intent")
        // If the new intent has no error_code, the fields keep their earlier values, and the
        // replacement fragment shows the earlier error state.
        readErrorExtras(intent)
        val fragmentManager = supportFragmentManager
        // Replace ChatFragment
        val fragmentTransaction = fragmentManager.beginTransaction().setCustomAnimations(
            R.anim.ujet_anim_slide_out_left,
            R.anim.ujet_anim_slide_in_right
        )
        val oldFragment = fragmentManager
            .findFragmentByTag("ChatFragment")
        // Remove and add are committed in one transaction, so the container never holds two
        // ChatFragments at once; when none exists, only the add runs.
        if (oldFragment != null) {
            fragmentTransaction.remove(oldFragment)
        }
        fragmentTransaction
            .add(R.id.fragment_container, ChatFragment.newInstance(errorMessage,errorType), "ChatFragment")
            .commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        val supportFragmentManager = supportFragmentManager
        // Same rule as the back key, but without the EmailFragment check; it always reports the
        // navigation as handled.
        if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
        }
        return true
    }

    override fun setUpLayout() {
        // Only acts when WebView is unavailable: it logs a warning and hands off to WebViewUtil.
        if (WebViewUtil.isWebViewDisabled(applicationContext)) {
            Logger.w("Web view is disabled")
            WebViewUtil.handleWebViewDisabled(applicationContext)
        }
    }

    companion object {
        private const val defaultErrorCode = 0

        /**
         * Starts UjetChatActivity from an app
         * @param context
         */
        fun startChat(context: Context) {
            // When the chat service is not running, this entry point logs a warning and opens
            // nothing.
            if (!ServiceUtil.isServiceRunning(context, UjetChatService::class.java)) {
                Logger.w("Try to start chat activity without chat service")
                return
            }
            val intent = Intent(context, UjetChatActivity::class.java)
            // NEW_TASK allows a non-Activity context to start the activity. REORDER_TO_FRONT
            // brings a running instance forward instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            context.startActivity(intent)
        }
    }
}
