/*
 * Applies screen-reader tweaks to views, wires hardware keys to callbacks and sends spoken
 * announcements. The public view helpers all funnel into updateAccessibilityInfo, which installs a
 * delegate through getAccessibilityInfo. The requested change is then applied each time the
 * framework builds the view's node info, not at the moment the helper is called. Announcements go
 * through invokeTalkbackAnnouncementEvent, and invokeAnnouncementOnce uses a shared map of keys so
 * each key is spoken once until clearAnnouncementMap empties it. addChatUserRole combines these
 * pieces to describe and announce a chat message.
 */
package co.lorbemex.android.commons.util

import android.content.Context
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView

import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat

import com.google.android.material.button.MaterialButton

import java.util.HashMap
import java.util.concurrent.TimeUnit

object AccessibilityUtil {

    const val BUTTON_ROLE = "Button"
    const val IMAGE_ROLE = "Image"
    /**
     * Holds 900, since converting milliseconds to milliseconds leaves the number unchanged.
     */
    val ACCESSIBILITY_WAIT_TIMER = TimeUnit.MILLISECONDS.toMillis(900)

    /**
     * Picks which branch of updateAccessibilityInfo runs inside the installed delegate each time
     * node info is built.
     */
    enum class AccessibilityRequestType {
        ADD_BUTTON_ROLE,//Sets the button role description
        ADD_IMAGE_ROLE,//Sets the image role description
        ADD_ACTION,//Adds the click action
        IGNORE_ACTION,//ignore all clickable accessibility action
        OVERRIDE_TEXT,//Simply override content description with text change
        SET_VIEW_AS_HEADING,//Marks the view as a heading
        CHANGE_CLICK_ACTION_LABEL,//Change click action label
        ADD_BUTTON_ROLE_TO_TOGGLE_BUTTON,
        UPDATE_ROLE_DESCRIPTION
    }
    /**
     * Public mutable flags on the singleton that any caller can read or set; no code in this
     * object reads or sets them.
     */
    var ignoreNextButtonFocus = false
    var isCountryCodeClicked = false
    var isBackButtonClicked = false
    var isPsaActionClicked = false

    const val CUSTOM_PICKER_VIEW_ROLE = "picker item adjustable"
    const val CUSTOM_PICKER_VIEW_ACTION = "use two fingers to swipe up or down to adjust"


    fun addButtonRole(view: View) {
        updateAccessibilityInfo(view, AccessibilityRequestType.ADD_BUTTON_ROLE)
    }
    /**
     * The action text becomes the label of the click action, and the node's selected state is made
     * to follow its checked state.
     */
    fun addButtonRoleToToggleButton(button: MaterialButton, actionText: String) {
        updateAccessibilityInfo(button, AccessibilityRequestType.ADD_BUTTON_ROLE_TO_TOGGLE_BUTTON, actionText)
    }


    fun addImageRole(view: View) {
        updateAccessibilityInfo(view, AccessibilityRequestType.ADD_IMAGE_ROLE)
    }

    fun overrideContentDescription(view: View, text: String) {
        updateAccessibilityInfo(view, AccessibilityRequestType.OVERRIDE_TEXT, text)
    }

    fun setHeading(view: View) {
        updateAccessibilityInfo(view, AccessibilityRequestType.SET_VIEW_AS_HEADING)
    }
    fun changeAccessibilityClickDescription(view: View, actionText: String) {
        updateAccessibilityInfo(view, AccessibilityRequestType.CHANGE_CLICK_ACTION_LABEL, actionText)
    }

    fun updateRoleDescription(view: View, text: String){
        updateAccessibilityInfo(view, AccessibilityRequestType.UPDATE_ROLE_DESCRIPTION, text)
    }


    /**
     * Removes or adds the click action of the view for accessibility
     *
     * @param view View in question
     */
    fun updateAccessibilityAction(view: View, isIgnored: Boolean, label: String? = BUTTON_ROLE) {
        // A true isIgnored strips click and long-click from the node and the view. In either
        // branch, a null or empty label skips the button role, while omitting the label uses the
        // default BUTTON_ROLE and so adds it.
        if (isIgnored) {
            updateAccessibilityInfo(view, AccessibilityRequestType.IGNORE_ACTION, label)
        } else {
            updateAccessibilityInfo(view, AccessibilityRequestType.ADD_ACTION, label)
        }
    }

    /**
     * Applies the requested accessibility change to the node info of the view
     * For accessibility only
     *
     * @param view View in question
     */
    private fun updateAccessibilityInfo(
        view: View, requestType: AccessibilityRequestType,
        string: String? = null) {

        // Each call replaces any delegate previously set on the view, so only the most recent
        // request for a given view takes effect. The lambda keeps string for every later node-info
        // build.
        getAccessibilityInfo(view, requestType) { v, info, type ->
            when (type) {
                AccessibilityRequestType.ADD_BUTTON_ROLE -> {
                    info?.setRoleDescription(BUTTON_ROLE)
                }
                AccessibilityRequestType.ADD_IMAGE_ROLE -> {
                    info?.setRoleDescription(IMAGE_ROLE)
                }
                AccessibilityRequestType.OVERRIDE_TEXT -> {
                    // Null or empty text leaves the description filled in by super untouched.
                    if (string != null && string.isNotEmpty()) {
                        info?.contentDescription = string
                    }
                }
                AccessibilityRequestType.IGNORE_ACTION -> {
                    if (string != null && string.isNotEmpty()) {
                        //When a label is given, mark it as button on talkback
                        info?.setRoleDescription(BUTTON_ROLE)
                    }
                    // Besides the actions, the clickable flags on the node and on the view itself
                    // are cleared, and this repeats every time node info is built.
                    info?.removeAction(AccessibilityActionCompat.ACTION_CLICK)
                    info?.removeAction(AccessibilityActionCompat.ACTION_LONG_CLICK)
                    info?.isClickable = false
                    v.isClickable = false
                    info?.isLongClickable = false
                }
                AccessibilityRequestType.ADD_ACTION -> {
                    if (string != null && string.isNotEmpty()) {
                        //When a label is given, mark it as button on talkback
                        info?.setRoleDescription(BUTTON_ROLE)
                    }
                    info?.addAction(AccessibilityActionCompat.ACTION_CLICK)
                    info?.isClickable = true
                    v.isClickable = true
                } AccessibilityRequestType.SET_VIEW_AS_HEADING -> {
                    info?.isHeading = true
                }
                AccessibilityRequestType.CHANGE_CLICK_ACTION_LABEL -> {
                    // Adds ACTION_CLICK with a custom label so a screen reader can announce it in
                    // place of the default click hint; a null string gives an unlabeled action.
                    info?.addAction(AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_CLICK, string))
                }
                AccessibilityRequestType.ADD_BUTTON_ROLE_TO_TOGGLE_BUTTON ->{
                    // info already carries the checked state filled in by super, so selected
                    // mirrors it; this assignment reads info.isChecked without a null check.
                    info?.isSelected = info.isChecked
                    //add button role explicitly
                    info?.setRoleDescription(BUTTON_ROLE)
                    //add click action with the given label
                    info?.addAction(AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_CLICK,string))
                }

                AccessibilityRequestType.UPDATE_ROLE_DESCRIPTION ->{
                    info?.setRoleDescription(string)
                }
            }
        }
    }


    /**
     * Sets an accessibility delegate on the view that passes
     * its node information to the callback.
     */
    private fun getAccessibilityInfo(
        view: View, type: AccessibilityRequestType, callback: (View, AccessibilityNodeInfoCompat?, AccessibilityRequestType) -> Unit) {
        ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfoCompat
            ) {
                // super runs first so the default node data from the view is present before the
                // callback edits it.
                super.onInitializeAccessibilityNodeInfo(host, info)
                callback.invoke(host, info, type)
            }
        })
    }


    fun setupInitialFocus(accessibilityManager: AccessibilityManager, decorView: View) {
        // Does nothing when no accessibility service is enabled.
        if (accessibilityManager.isEnabled) {
            decorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }
    }

    fun setupKeyboardAccessibility(
        view: View?,
        downAction: ((View) -> Boolean)? = null,
        tabAction: ((View) -> Boolean)? = null,
        nextAction: ((View) -> Boolean)? = null,
        upAction: ((View) -> Boolean)? = null,
        enterAction: ((View) -> Boolean)? = null,
        rightAction: ((View) -> Boolean)? = null,
        leftAction: ((View) -> Boolean)? = null,
        onShiftTab: ((View) -> Boolean)? = null,
        onEscape: ((View) -> Boolean)? = null
    ) {
        // Only ACTION_DOWN is handled. Key-up events, unlisted keys and absent callbacks return
        // false, leaving the event to the default key handling.
        view?.setOnKeyListener setOnKeyListener@{ v, keyCode, events ->
            when (events.action) {
                KeyEvent.ACTION_DOWN -> when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> {
                        return@setOnKeyListener enterAction?.invoke(v) ?: false
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // || short-circuits, so nextAction runs only when downAction is absent or
                        // returns false. For example, downAction returning false and nextAction
                        // returning true consumes the key.
                        return@setOnKeyListener downAction?.invoke(v) == true || nextAction?.invoke(v) == true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        return@setOnKeyListener rightAction?.invoke(v) ?: false
                    }
                    KeyEvent.KEYCODE_TAB -> {
                        // Shift+Tab goes to onShiftTab when one is given.
                        if (events.isShiftPressed && onShiftTab != null) {
                            return@setOnKeyListener onShiftTab.invoke(v)
                        }
                        // Without Shift, or with Shift but no onShiftTab, Tab follows the same
                        // tab-then-next order as DPAD_DOWN.
                        return@setOnKeyListener tabAction?.invoke(v) == true || nextAction?.invoke(v) == true
                    }
                    KeyEvent.KEYCODE_ESCAPE -> {
                        return@setOnKeyListener onEscape?.invoke(v) ?: false
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        return@setOnKeyListener leftAction?.invoke(v) ?: false
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        return@setOnKeyListener upAction?.invoke(v) ?: false
                    }
                }
            }
            false
        }
    }

    fun clearAnnouncementMap() {
        announcementMap.clear()
    }
    /**
     * Holds keys already announced; any entry for a key, whatever its value, suppresses a repeat.
     */
    private val announcementMap = HashMap<Int,Boolean>()
    fun invokeTalkbackAnnouncementEvent(accessibilityManager: AccessibilityManager,announcement: String){
        if(accessibilityManager.isEnabled) {
            // The public AccessibilityEvent constructor is used from API 30 (R), and earlier
            // versions use the obtain factory.
            val announcementEvent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                AccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT)
            } else {
                AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT)
            }
            announcementEvent.text.add(announcement)
            accessibilityManager.sendAccessibilityEvent(announcementEvent)
        }
    }

    fun invokeAnnouncementOnce(accessibilityManager: AccessibilityManager, key: Int, announcement: String){
        // The key is stored even when the manager is disabled and nothing was sent, so that
        // announcement stays suppressed until clearAnnouncementMap runs.
        if(announcementMap[key] == null){
            invokeTalkbackAnnouncementEvent(accessibilityManager,announcement)
            announcementMap[key] = true
        }
    }

    private fun messageEndsWithPeriod(message: String): Boolean {
        // Empty text returns false, so addChatUserRole turns an empty message into a lone period.
        if (message.isEmpty()) return false

        val lastChar = message.last()
        return lastChar == '.'
    }

    fun addChatUserRole(
        userRole: String,
        mainContainer: View,
        textView: TextView? = null,
        timestamp: TextView,
        seenTime: TextView? = null,
        documentType: String = "",
        videoType: String = "",
        imageType: String = "",
        hasImage: Boolean = false,
        hasVideo: Boolean = false,
        hasFile: Boolean = false,
        isFileHavingText: Boolean = false,
        key: Int
    ) {
        // When isFileHavingText is false, the container loses its click actions and clickable
        // state through an IGNORE_ACTION delegate with no label, so no button role is added.
        mainContainer.isFocusable = true
        if (isFileHavingText.not()) {
            updateAccessibilityAction(mainContainer, true, null)
        }
        val timeDetail = if (timestamp.visibility == View.VISIBLE) timestamp.text else ""
        val readTimeDetail =
            if (seenTime != null && seenTime.visibility == View.VISIBLE) seenTime.text else ""

        var mimeTypeLabel = ""
        // Only one label is used, checked in the order image, file, video; with none set it stays
        // empty.
        when {
            hasImage -> {
                mimeTypeLabel = imageType
            }
            hasFile -> {
                mimeTypeLabel = documentType
            }
            hasVideo -> {
                mimeTypeLabel = videoType
            }
        }
        var actualText = ""
        if (textView != null) {
            actualText = if (messageEndsWithPeriod(textView.text.toString())) {
                textView.text
            } else {
                "${textView.text}."
            }.toString()
        }

        // For image or video, the description holds only the role and the rest moves to the role
        // description. That call replaces any delegate set earlier by updateAccessibilityAction.
        if (hasImage || hasVideo) {
            mainContainer.contentDescription = userRole
            updateRoleDescription(mainContainer,"$mimeTypeLabel $actualText $readTimeDetail $timeDetail")
        } else {
            // Empty parts leave double spaces: userRole "Sent", text "Hi", hidden seen time and
            // timestamp "10:02" give "Sent  Hi.  10:02".
            mainContainer.contentDescription =
                "$userRole $mimeTypeLabel $actualText $readTimeDetail $timeDetail"
        }
        // The same combined text is announced once per key, so binding the same message again with
        // the same key does not repeat it.
        invokeAnnouncementOnce(mainContainer.context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager,
                key,
            "$userRole $mimeTypeLabel $actualText $readTimeDetail $timeDetail")
    }
}
