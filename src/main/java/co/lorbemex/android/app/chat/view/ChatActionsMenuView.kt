/*
 * Builds the chat actions menu: a title, a close button and rows for picking a library photo,
 * taking a photo and cobrowsing. Each item is styled from UjetStyle and shown or hidden by the
 * chat actions menu style. Clicks and Enter key presses both go to the ChatActionsMenuListener
 * passed to the constructor. onMenuItemKey gives keyboard and D-pad users a fixed focus order of
 * close, library photo, take photo, cobrowse, skipping rows that are not visible.
 * setSendPhotoEnabled switches both photo rows together, and getCoBrowseButtonView exposes the
 * cobrowse row to the host.
 */
package co.lorbemex.android.app.chat.view

import android.annotation.SuppressLint
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.R
import co.lorbemex.android.modulemanager.common.ui.UjetStylesOptions
import co.lorbemex.android.modulemanager.common.ui.domain.ChatActionsMenuStyle
import co.lorbemex.android.ui.extensions.setVisibility
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.StyleUtil

@SuppressLint("ViewConstructor")
class ChatActionsMenuView
    @SuppressLint("SetTextI18n")
    constructor(context: FragmentActivity, ujetStyle: UjetStyle, stylesOptions: UjetStylesOptions?,
                isPhotoOptionsHidden: Boolean, private val listener: ChatActionsMenuListener) :
    LinearLayout(context) {

        // Null when no custom styles are set; each row's visibility check below then defaults to
        // shown.
        private val menuStyle: ChatActionsMenuStyle? = stylesOptions?.chatStyles?.chatActionsMenuStyle
        // Public so that onMenuItemKey can move focus back up to it from the rows.
        val closeButton: TextView
        private val cobrowseContainer: LinearLayout
        private val takePhotoContainer: LinearLayout
        private val selectPhotoFromLibraryContainer: LinearLayout

    init {
        View.inflate(context, R.layout.ujet_view_chat_menu_actions, this)
        // The menu container itself takes no focus, so key focus rests on its rows and close
        // button.
        isFocusable = false
        val title = findViewById<TextView>(R.id.title)
        title.text = context.getString(R.string.ujet_chat_action_menu_title)
        UjetViewStyler.overrideTypeface(ujetStyle, title)
        title.setTextColor(ujetStyle.textPrimaryColor)

        closeButton = findViewById(R.id.close_btn)
        closeButton.text = context.getString(R.string.ujet_chat_form_close)
        UjetViewStyler.overrideTypeface(ujetStyle, closeButton)
        closeButton.setTextColor(ujetStyle.textPrimaryColor)
        closeButton.setOnClickListener { listener?.onCloseClick() }
        // Each key listener passes onMenuItemKey a tag naming the item that currently holds focus.
        closeButton.setOnKeyListener { v: View?, i: Int, keyEvent: KeyEvent? ->
            onMenuItemKey(ACTION_CHAT_CLOSE_BUTTON, this, v, i, keyEvent)
        }
        cobrowseContainer = findViewById(R.id.cobrowse_container)
        // Hidden only when the style has a cobrowse icon entry with visible false; with no entry,
        // the row is shown.
        val isCobrowseHidden = menuStyle?.cobrowseIcon?.let { !it.visible } ?: false
        cobrowseContainer.setVisibility(isCobrowseHidden, GONE, VISIBLE)
        cobrowseContainer.setOnClickListener { listener?.onCobrowseClick() }
        val cobrowseText = cobrowseContainer.findViewById<TextView>(R.id.cobrowse_text)
        cobrowseText.setTextColor(ujetStyle.textPrimaryColor)
        UjetViewStyler.overrideTypeface(ujetStyle, cobrowseText)
        cobrowseContainer.setOnKeyListener { v: View?, i: Int, keyEvent: KeyEvent? ->
                onMenuItemKey(ACTION_CHAT_COBROWSE, this, v, i, keyEvent)
        }
        selectPhotoFromLibraryContainer = findViewById(R.id.select_photo_from_library_container)
        // isPhotoOptionsHidden overrides the style: when true the row is hidden whatever the
        // icon's visible flag says.
        val isSelectPhotoFromLibraryHidden =
            if(isPhotoOptionsHidden) true else menuStyle?.selectPhotoFromLibraryIcon?.let { !it.visible } ?: false
        selectPhotoFromLibraryContainer.setVisibility(isSelectPhotoFromLibraryHidden, GONE, VISIBLE)
        selectPhotoFromLibraryContainer.setOnClickListener { listener?.onSelectPhotoFromLibraryClick() }
        val selectPhotoFromLibraryText = selectPhotoFromLibraryContainer.findViewById<TextView>(R.id.select_photo_from_library_text)
        selectPhotoFromLibraryText.setTextColor(ujetStyle.textPrimaryColor)
        UjetViewStyler.overrideTypeface(ujetStyle, selectPhotoFromLibraryText)
        selectPhotoFromLibraryContainer.contentDescription = context.getString(R.string.ujet_chat_select_from_library)
        selectPhotoFromLibraryContainer.setOnKeyListener { v: View?, i: Int, keyEvent: KeyEvent? ->
                onMenuItemKey(ACTION_CHAT_PHOTO_LIBRARY, this, v, i, keyEvent)
        }

        takePhotoContainer = findViewById(R.id.take_photo_container)
        // The same precedence applies to the camera row: the constructor flag first, then the
        // style's cameraIcon visibility, defaulting to shown.
        val isCameraHidden = if(isPhotoOptionsHidden) true else menuStyle?.cameraIcon?.let { !it.visible } ?: false
        takePhotoContainer.setVisibility(isCameraHidden, GONE, VISIBLE)
        takePhotoContainer.setOnClickListener { listener?.onTakePhotoClick() }
        val takePhotoText = takePhotoContainer.findViewById<TextView>(R.id.take_photo_text)
        takePhotoText.setTextColor(ujetStyle.textPrimaryColor)
        UjetViewStyler.overrideTypeface(ujetStyle, takePhotoText)
        takePhotoContainer.contentDescription = context.getString(R.string.ujet_photo_take)
        takePhotoContainer.setOnKeyListener { v: View?, i: Int, keyEvent: KeyEvent? ->
                    onMenuItemKey(ACTION_CHAT_TAKE_PHOTO, this, v, i, keyEvent)
        }
        val takePhotoIcon = findViewById<ImageView>(R.id.take_photo_icon)
        // Passes the style's camera icon, with ujet_ic_photo given as the default drawable.
        StyleUtil.setButtonImageOfDefault(
            context, ujetStyle, takePhotoIcon, menuStyle?.cameraIcon?.icon,
            R.drawable.ujet_ic_photo, false)
        val selectPhotoIcon = findViewById<ImageView>(R.id.select_photo_from_library_icon)
        StyleUtil.setButtonImageOfDefault(
            context, ujetStyle, selectPhotoIcon, menuStyle?.selectPhotoFromLibraryIcon?.icon,
            R.drawable.ujet_ic_photo_library, false)
    }

    fun getCoBrowseButtonView(): LinearLayout{
        return cobrowseContainer
    }
    // Only the enabled state changes; onMenuItemKey checks visibility alone, so focus order stays
    // the same.
    fun setSendPhotoEnabled(isEnabled: Boolean) {
        takePhotoContainer.isEnabled = isEnabled
        selectPhotoFromLibraryContainer.isEnabled = isEnabled
    }

    // Implemented by the host. The view calls each method both from the matching click and from
    // Enter in onMenuItemKey.
    interface ChatActionsMenuListener {

        /**
         * Close button click.
         */
        fun onCloseClick()

        /**
         * Take photo action.
         */
        fun onTakePhotoClick()

        /**
         * Select photo from library
         */
        fun onSelectPhotoFromLibraryClick()

        /**
         * Cobrowse button click
         */
        fun onCobrowseClick()
    }

        companion object {

            /**
             * Tags that each key listener passes to onMenuItemKey to say which item has focus.
             */
            private const val ACTION_CHAT_PHOTO_LIBRARY = "selectPhotoFromLibrary"
            private const val ACTION_CHAT_TAKE_PHOTO = "takePhoto"
            private const val ACTION_CHAT_COBROWSE = "cobrowse"
            private const val ACTION_CHAT_CLOSE_BUTTON = "closeButton"

            /**
             * Moves focus on Tab and D-pad keys and fires the focused item's callback on Enter.
             * Every ACTION_DOWN for a known tag returns true, even for keys with no case here, so
             * those keys never move focus by default handling; key-up events and unknown tags
             * return false. Each move skips rows that are not VISIBLE; when no target is visible,
             * the early return true leaves focus where it is.
             */
            fun onMenuItemKey(action: String, view: ChatActionsMenuView, v: View?, keyCode: Int, keyEvent: KeyEvent?): Boolean {
                // Local alias of the take-photo tag; the when compares values, so this branch
                // matches the same string as the constant.
                val actionTake = ACTION_CHAT_TAKE_PHOTO
                when (action) {
                    ACTION_CHAT_PHOTO_LIBRARY -> {
                        if (keyEvent?.action == KeyEvent.ACTION_DOWN) {
                            when (keyCode) {
                                KeyEvent.KEYCODE_DPAD_UP -> {
                                    view.closeButton.requestFocus()
                                }
                                // Down goes to take photo, otherwise to cobrowse. For example,
                                // with the camera hidden and cobrowse shown, focus jumps straight
                                // to cobrowse.
                                KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_DPAD_DOWN -> {
                                    when {
                                        view.takePhotoContainer.visibility == View.VISIBLE -> view.takePhotoContainer
                                        view.cobrowseContainer.visibility == View.VISIBLE -> view.cobrowseContainer
                                        else -> return true
                                    }.requestFocus()
                                }
                                KeyEvent.KEYCODE_ENTER -> view.listener?.onSelectPhotoFromLibraryClick()
                            }
                            return true
                        }
                    }
                    actionTake -> {
                        if (keyEvent?.action == KeyEvent.ACTION_DOWN) {
                            when (keyCode) {
                                // Up goes to the library row, or to the close button when that row
                                // is hidden.
                                KeyEvent.KEYCODE_DPAD_UP -> {
                                    when {
                                        view.selectPhotoFromLibraryContainer.visibility == View.VISIBLE -> view.selectPhotoFromLibraryContainer
                                            else -> view.closeButton
                                        }.requestFocus()
                                }
                                KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_DPAD_DOWN -> {
                                    when {
                                        view.cobrowseContainer.visibility == View.VISIBLE -> view.cobrowseContainer
                                        else -> return true
                                    }.requestFocus()
                                }
                                KeyEvent.KEYCODE_ENTER -> view.listener?.onTakePhotoClick()
                            }
                            return true
                        }
                    }
                    // Cobrowse is the last item, so only Up and Enter act here; Tab and Down are
                    // consumed without moving focus.
                    ACTION_CHAT_COBROWSE -> {
                        if (keyEvent?.action == KeyEvent.ACTION_DOWN) {
                            when (keyCode) {
                                KeyEvent.KEYCODE_DPAD_UP -> {
                                    // Up picks the nearest visible row above: take photo, then
                                    // library photo, then close as the fallback.
                                    when {
                                        view.takePhotoContainer.visibility == View.VISIBLE -> view.takePhotoContainer
                                        view.selectPhotoFromLibraryContainer.visibility == View.VISIBLE -> view.selectPhotoFromLibraryContainer
                                        else -> view.closeButton
                                    }.requestFocus()
                                }
                                KeyEvent.KEYCODE_ENTER -> view.listener?.onCobrowseClick()
                            }
                            return true
                        }
                    }
                    // Close is the first item, so only Down, Tab and Enter act here; Up is
                    // consumed. With both photo rows hidden, Down lands on cobrowse, or nowhere if
                    // that row is hidden too.
                    ACTION_CHAT_CLOSE_BUTTON -> {
                        if (keyEvent?.action == KeyEvent.ACTION_DOWN) {
                            when (keyCode) {
                                KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_DPAD_DOWN -> {
                                    when {
                                        view.selectPhotoFromLibraryContainer.visibility == View.VISIBLE -> view.selectPhotoFromLibraryContainer
                                        view.takePhotoContainer.visibility == View.VISIBLE -> view.takePhotoContainer
                                        view.cobrowseContainer.visibility == View.VISIBLE -> view.cobrowseContainer
                                        else -> return true
                                    }.requestFocus()
                                }
                                KeyEvent.KEYCODE_ENTER -> view.listener?.onCloseClick()
                            }
                            return true
                        }
                    }
                }

                return false
            }
        }
    }
