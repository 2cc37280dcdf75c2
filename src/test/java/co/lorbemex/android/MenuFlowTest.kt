package co.lorbemex.android

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.ui.picker.PickerListView
import co.lorbemex.example.ExampleActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J15-J17: from the entry screen to the language picker, and through the server's menu tree to a channel list. */
@RunWith(RobolectricTestRunner::class)
class MenuFlowTest {
    private lateinit var activity: AppCompatActivity

    private fun <T : View> find(view: View, type: Class<T>, text: String? = null): T? {
        if (view.visibility != View.VISIBLE) return null
        if (type.isInstance(view) && (text == null || (view as TextView).text.toString() == text)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type, text)?.let { return it }
        return null
    }

    private fun shows(text: String) = find(activity.window.decorView, TextView::class.java, text) != null

    /** Taps the control that shows the text, once it is enabled (as a user can only then). */
    private fun tap(text: String) {
        fun control(): View? {
            var view: View = find(activity.window.decorView, TextView::class.java, text) ?: return null
            while (!view.isClickable) view = view.parent as View
            return view
        }
        StubServer.waitUntil("$text to be enabled") { control()?.isEnabled == true }
        control()!!.performClick()
    }

    private fun pickerItems(): List<String> {
        val adapter = find(activity.window.decorView, PickerListView::class.java)?.adapter ?: return emptyList()
        return (0 until adapter.count).map { adapter.getItem(it) as String }.filter { it.isNotEmpty() }
    }

    private fun openEntryScreen() {
        StubServer.restart()
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        activity = Robolectric.buildActivity(UjetActivity::class.java, intent).setup().get()
        StubServer.waitUntil("the entry screen") { shows("Example Help Desk") }
    }

    @Test
    fun picksALanguageOfTheCompany() {
        openEntryScreen()
        tap("English") // the language item of the entry screen's toolbar
        StubServer.waitUntil("the language picker") { pickerItems() == listOf("English", "Spanish") }
    }

    @Test
    fun walksTheMenuTreeToTheChannels() {
        openEntryScreen()

        tap("Next")
        StubServer.waitUntil("the menus") { pickerItems().isNotEmpty() }
        assertEquals(listOf("Billing", "Technical Support"), pickerItems())

        tap("Next") // the first menu is the one picked
        StubServer.waitUntil("the child menus") { pickerItems() == listOf("Payments", "Refunds") }

        tap("Next")
        StubServer.waitUntil("the channel list with the server's wait time") { shows("Chat") && shows("Wait time: 1 minute") }
    }
}
