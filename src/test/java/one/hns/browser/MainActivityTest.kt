package one.hns.browser

import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnTheHomePageInOneTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val strip = activity.findViewById<LinearLayout>(R.id.tab_strip)
        // One tab pill before the new-tab button, titled as a new tab, on the internal home page.
        assertEquals(2, strip.childCount)
        val title = strip.getChildAt(0).findViewById<TextView>(R.id.tab_title).text.toString()
        assertEquals(activity.getString(R.string.new_tab_title), title)
        assertEquals("", activity.findViewById<EditText>(R.id.url_input).text.toString())
        assertTrue(activity.findViewById<android.view.View>(R.id.trust_icon).isShown)
    }
}
