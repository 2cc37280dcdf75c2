package co.lorbemex.android

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.picker.PickerListView
import org.robolectric.shadows.ShadowDialog

/** What a user sees and taps: the shown views of [activity]'s window, or of the dialog over it when one shows. */
class ScreenDriver(private val activity: () -> Activity) {

    /** The first shown view of the type in [view] (itself or inside it) that passes [test]. */
    fun <T : View> find(view: View, type: Class<T>, test: (T) -> Boolean): T? {
        if (view.visibility != View.VISIBLE) return null
        if (type.isInstance(view) && test(type.cast(view)!!)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type, test)?.let { return it }
        return null
    }

    /** The first shown view of the type in [view] that shows the text (a text view's or a FancyButton's), or any when null. */
    fun <T : View> find(view: View, type: Class<T>, text: String? = null): T? =
        find(view, type) { text == null || shownText(it) == text }

    private fun shownText(view: View) = ((view as? TextView)?.text ?: (view as? FancyButton)?.text)?.toString()

    private fun roots(): List<View> =
        listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, activity().window.decorView)

    fun <T : View> find(type: Class<T>, text: String? = null): T? = roots().firstNotNullOfOrNull { find(it, type, text) }

    fun <T : View> find(type: Class<T>, test: (T) -> Boolean): T? = roots().firstNotNullOfOrNull { find(it, type, test) }

    /** The shown view with the id, in the dialog or else on the screen. */
    fun <T : View> byId(id: Int): T? = roots().firstNotNullOfOrNull { it.findViewById<T>(id)?.takeIf(View::isShown) }

    fun shows(text: String) = find(TextView::class.java, text) != null

    /** Taps the control that shows the text, once it is enabled (as a user can only then). */
    fun tap(text: String) = tapControl(text) { find(TextView::class.java, text) ?: find(FancyButton::class.java, text) }

    /** Taps the control of the view with the id, once it is enabled. */
    fun tap(id: Int) = tapControl("$id") { byId<View>(id) }

    private fun tapControl(name: String, view: () -> View?) {
        fun control(): View? {
            var control: View = view() ?: return null
            while (!control.isClickable) control = control.parent as? View ?: return null
            return control
        }
        StubServer.waitUntil("$name to be enabled") { control()?.isEnabled == true }
        control()!!.performClick()
    }

    /** Taps the picker's row with the text, once the row shows. */
    fun pick(text: String) {
        fun picker() = find(PickerListView::class.java)
        fun row() = picker()?.let { find(it, TextView::class.java, text) }
        StubServer.waitUntil("$text in the picker") { row() != null }
        val list = picker()!!
        val row = row()!!
        list.performItemClick(row, list.getPositionForView(row), 0L)
    }
}
