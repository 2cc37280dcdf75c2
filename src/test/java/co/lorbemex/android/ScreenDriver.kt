package co.lorbemex.android

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.shadows.ShadowDialog

/** What a user sees and taps: the shown views of [activity]'s window, or of the dialog over it when one shows. */
class ScreenDriver(private val activity: () -> Activity) {

    private fun <T : View> find(view: View, type: Class<T>, text: String?): T? {
        if (view.visibility != View.VISIBLE) return null
        if (type.isInstance(view) && (text == null || (view as TextView).text.toString() == text)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type, text)?.let { return it }
        return null
    }

    private fun roots(): List<View> =
        listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, activity().window.decorView)

    fun <T : View> find(type: Class<T>, text: String? = null): T? = roots().firstNotNullOfOrNull { find(it, type, text) }

    /** The shown view with the id, in the dialog or else on the screen. */
    fun <T : View> byId(id: Int): T? = roots().firstNotNullOfOrNull { it.findViewById<T>(id)?.takeIf(View::isShown) }

    fun shows(text: String) = find(TextView::class.java, text) != null

    /** Taps the control that shows the text, once it is enabled (as a user can only then). */
    fun tap(text: String) {
        fun control(): View? {
            var view: View = find(TextView::class.java, text) ?: return null
            while (!view.isClickable) view = view.parent as? View ?: return null
            return view
        }
        StubServer.waitUntil("$text to be enabled") { control()?.isEnabled == true }
        control()!!.performClick()
    }
}
