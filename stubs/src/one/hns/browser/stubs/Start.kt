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
import android.widget.ImageView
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

    @Test fun start() {
        WebHost.start()
        val address = System.getProperty("start.address").orEmpty()
        val app = RuntimeEnvironment.getApplication()
        // As the launcher does, or as a link tapped in another app does.
        val intent = if (address.isEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_VIEW, Uri.parse(address))
        stack.add(Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup())
        settle()
        val top = stack.last().get()
        report(top)
        ShadowLog.getLogs().filter { it.type >= Log.WARN && it.tag != "OverlayConfig" }.forEach { println("Log ${it.tag}: ${it.msg}${it.throwable?.let { t -> " ($t)" } ?: ""}") }
        picture(top, File("target/screen.png"))
    }

    /** Runs the main looper in steps of real time until it, and the pages, have been quiet for 2.5 s (30 s at most). */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 30_000
        var quiet = 0
        while (quiet < 25 && System.currentTimeMillis() < end) {
            val busy = !looper.isIdle || webViews(stack.last().get().window.decorView).any { Shadow.extract<ShadowWebView>(it).loading }
            looper.idleFor(Duration.ofMillis(100))
            quiet = if (busy) 0 else quiet + 1
            shadowOf(stack.last().get()).nextStartedActivity?.let { launch(it); quiet = 0 }
            if (stack.size > 1 && stack.last().get().isFinishing) { stack.removeAt(stack.size - 1).pause().stop().destroy(); stack.last().resume(); quiet = 0 }
            Thread.sleep(100)
        }
    }

    /** The system's part: starts the app's own activities; names what it would hand to other apps. */
    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent) {
        val c = intent.component?.takeIf { it.packageName == RuntimeEnvironment.getApplication().packageName }
        val cls = c?.let { runCatching { Class.forName(it.className) }.getOrNull() }
        if (cls == null || !Activity::class.java.isAssignableFrom(cls)) { println("(asked the system: $intent)"); return }
        stack.last().pause()
        stack.add(Robolectric.buildActivity(cls as Class<Activity>, intent).setup())
    }

    private fun report(a: Activity) {
        println("== ${a.javaClass.simpleName}")
        if (a is MainActivity) {
            println("Address: ${a.findViewById<TextView>(R.id.url_input).text}")
            val tm = runCatching { MainActivity::class.java.getDeclaredField("tabManager").apply { isAccessible = true }.get(a) as TabManager }.getOrNull()
            val trust = tm?.activeTab?.trust
            println("Trust: " + (trust?.let { "${it.level} ${it.detail}".trim() } ?: a.findViewById<ImageView>(R.id.trust_icon).contentDescription))
            val strip = a.findViewById<ViewGroup>(R.id.tab_strip)
            for (i in 0 until strip.childCount - 1) println("Tab ${if (i == tm?.activeIndex) "*" else " "} ${texts(strip.getChildAt(i)).joinToString(" | ")}")
            val search = a.findViewById<View>(R.id.search_panel)
            if (search.isShown) { println("Search:"); walk(search) }
            webViews(a.findViewById(R.id.web_container)).forEach { wv ->
                println("Page: ${wv.title} (${wv.url})\n" + Shadow.extract<ShadowWebView>(wv).pageText.prependIndent("  "))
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
            is TextView -> v.text?.toString().orEmpty().ifEmpty { v.hint?.let { "($it)" } ?: "" }
            else -> v.contentDescription?.toString().orEmpty()
        }
        if (text.isNotBlank()) {
            val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault(v.javaClass.simpleName) else v.javaClass.simpleName
            println("$indent$id: ${text.replace("\n", "\n$indent  ")}")
        }
        if (v is ViewGroup && v !is WebView) for (i in 0 until v.childCount) walk(v.getChildAt(i), indent)
    }

    private fun texts(v: View): List<String> = when {
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun webViews(v: View?): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The screen as a PNG (Robolectric's native graphics), with an open dialog drawn over it. */
    private fun picture(a: Activity, file: File) {
        val decor = a.window.decorView
        val bmp = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        decor.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d ->
            canvas.drawColor(0x66000000); canvas.translate((bmp.width - d.width) / 2f, (bmp.height - d.height) / 2f); d.draw(canvas)
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${file.path} (${bmp.width}x${bmp.height})")
    }
}
