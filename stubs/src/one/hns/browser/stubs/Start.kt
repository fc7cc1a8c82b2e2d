// Stands in for the device and its launcher (./start [address]): runs the app with the stand-ins, then prints and pictures the screen.
package one.hns.browser.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import one.hns.browser.MainActivity
import one.hns.browser.R
import one.hns.browser.TabManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Start {
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val top get() = stack.last().get()

    @Test fun start() {
        StandIns.start()
        val address = System.getProperty("start.address").orEmpty()
        // As the launcher does, or as a link tapped in another app does.
        val intent = if (address.isEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_VIEW, Uri.parse(address))
        stack.add(Robolectric.buildActivity(MainActivity::class.java, intent.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup())
        settle()
        report(top)
        ShadowLog.getLogs().filter { it.type >= Log.WARN && it.tag != "OverlayConfig" }.forEach { println("Log ${it.tag}: ${it.msg} ${it.throwable ?: ""}") }
        picture(top, File("target/screen.png"))
    }

    /** Runs the main looper in steps of real time until it and the pages have been quiet for 2.5 s (30 s at most). */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 30_000
        var quiet = 0
        while (quiet < 25 && System.currentTimeMillis() < end) {
            val busy = !looper.isIdle || webViews(top.window.decorView).any { Shadow.extract<ShadowWebView>(it).loading }
            looper.idleFor(Duration.ofMillis(100))
            quiet = if (busy) 0 else quiet + 1
            shadowOf(top).nextStartedActivity?.let { launch(it); quiet = 0 }
            // The finishing activity is paused, stopped and destroyed before the one below is
            // resumed. On Android the one below resumes right after the pause, and the stop and
            // destroy come after it.
            if (stack.size > 1 && top.isFinishing) { stack.removeAt(stack.size - 1).pause().stop().destroy(); stack.last().resume() }
            Thread.sleep(100)
        }
    }

    /** The system's part: starts the app's own activities, and names what it would hand to other apps. */
    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent) {
        val cls = intent.component?.takeIf { it.packageName == top.packageName }?.let { runCatching { Class.forName(it.className) }.getOrNull() }
        if (cls == null || !Activity::class.java.isAssignableFrom(cls)) return println("(asked the system: $intent)")
        // The launching activity is only paused, never stopped, while the new one runs. On Android
        // it would also be stopped once a full-screen activity covers it.
        stack.last().pause()
        stack.add(Robolectric.buildActivity(cls as Class<Activity>, intent).setup())
    }

    private fun report(a: Activity) {
        println("== ${a.javaClass.simpleName}")
        if (a is MainActivity) {
            val tabs = MainActivity::class.java.getDeclaredField("tabManager").apply { isAccessible = true }.get(a) as TabManager
            println("Address: ${a.findViewById<TextView>(R.id.url_input).text}")
            println("Trust: ${tabs.activeTab?.trust?.let { "${it.level} ${it.detail}" }}")
            val strip = a.findViewById<ViewGroup>(R.id.tab_strip)
            for (i in 0 until strip.childCount - 1) println("Tab ${if (i == tabs.activeIndex) "*" else " "} ${texts(strip.getChildAt(i))}")
            a.findViewById<View>(R.id.search_panel).takeIf { it.isShown }?.let { println("Search:"); walk(it) }
            webViews(a.findViewById(R.id.web_container)).forEach {
                println("Page: ${it.title} (${it.url})\n" + Shadow.extract<ShadowWebView>(it).pageText.prependIndent("  "))
            }
        } else walk(a.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("Dialog:"); walk(it.window!!.decorView) }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
    }

    /** Each shown view's id name and text. */
    private fun walk(v: View, indent: String = "  ") {
        if (!v.isShown) return
        val text = when (v) {
            is WebView -> Shadow.extract<ShadowWebView>(v).pageText
            is TextView -> v.text.toString().ifEmpty { v.hint?.let { "($it)" } ?: "" }
            else -> v.contentDescription?.toString().orEmpty()
        }
        if (text.isNotBlank()) println(indent + (if (v.id == View.NO_ID) v.javaClass.simpleName else runCatching { v.resources.getResourceEntryName(v.id) }
            .getOrDefault(v.javaClass.simpleName)) + ": " + text.replace("\n", "\n$indent  "))
        if (v is ViewGroup && v !is WebView) for (i in 0 until v.childCount) walk(v.getChildAt(i), indent)
    }

    private fun texts(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).map { texts(v.getChildAt(it)) }.filter { it.isNotBlank() }.joinToString(" | ")
        else -> ""
    }

    private fun webViews(v: View?): List<WebView> =
        if (v is WebView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) } else emptyList()

    /** The screen as a PNG (Robolectric's native graphics), with an open dialog drawn over it. */
    private fun picture(a: Activity, file: File) {
        val decor = a.window.decorView
        val bmp = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        decor.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let {
            canvas.drawColor(0x66000000); canvas.translate((bmp.width - it.width) / 2f, (bmp.height - it.height) / 2f); it.draw(canvas)
        }
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${file.path} (${bmp.width}x${bmp.height})")
    }
}
