/*
 * Drives MainActivity under Robolectric the way a user would: typing into the address field and
 * pressing Go, tapping tab pills, picking popup-menu items and pressing Back. It then reads
 * results from views, from the ShadowWebView of the active tab, from the clipboard and
 * DownloadManager shadows, and from the queue of started activities. StandIns.start() runs before
 * every test, and most tests build the activity through start(), which takes it through the whole
 * setup. Work that finishes later is awaited with waitFor, which moves the main looper's clock and
 * sleeps in 50 ms steps until a condition holds or 10 s pass. Tab titles come from pills(), which
 * skips the strip's last child, the new-tab button.
 */
package one.hns.browser

import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import one.hns.browser.files.FilesActivity
import one.hns.browser.identity.IdentityActivity
import one.hns.browser.social.SocialActivity
import one.hns.browser.stubs.ShadowWebView
import one.hns.browser.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Base address that most tests type; the tests append "about" or "files/notes.txt" to reach
     * other pages on the same host.
     */
    private val web = "https://www.example.com/"
    /**
     * A getter, evaluated on each access, so it always returns the shadow of the current main
     * looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Runs before every test, ahead of any activity build.
     */
    @Before fun standIns() = StandIns.start()

    @Test
    fun startsOnTheHomePageInOneTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling lets work posted during setup run before the tab strip is read.
        shadowOf(Looper.getMainLooper()).idle()
        val strip = activity.findViewById<LinearLayout>(R.id.tab_strip)
        // One tab pill before the new-tab button, titled as a new tab, on the internal home page.
        assertEquals(2, strip.childCount)
        val title = strip.getChildAt(0).findViewById<TextView>(R.id.tab_title).text.toString()
        assertEquals(activity.getString(R.string.new_tab_title), title)
        // The home page leaves the address field empty while the trust icon stays visible.
        assertEquals("", activity.findViewById<EditText>(R.id.url_input).text.toString())
        assertTrue(activity.findViewById<android.view.View>(R.id.trust_icon).isShown)
    }

    // ── Issue 4: the start ──────────────────────────────────────────────────────

    @Test
    fun aFirstStartWithoutIdentityAsksOnceAndNotNowReturnsToTheBrowser() {
        noIdentity()
        val main = start()
        // With no names held, the first start must queue IdentityActivity as the next started
        // activity.
        val ask = shadowOf(main.get()).nextStartedActivity
        assertEquals(IdentityActivity::class.java.name, ask.component?.className)
        // Pausing mirrors the browser going behind the identity screen; the resume below returns
        // to it.
        main.pause()
        // The identity screen is built from the very intent the browser started, so it gets the
        // same extras.
        val id = Robolectric.buildActivity(IdentityActivity::class.java, ask).setup().get()
        assertTrue(id.findViewById<View>(R.id.panel_pick).isShown)
        id.findViewById<View>(R.id.btn_not_now).performClick()
        assertTrue(id.isFinishing)
        main.resume()
        // Back in the browser, the home page now offers the claim as a plain link.
        waitFor("home page after Not now") { page(main.get()).pageText.contains("Claim a name") }
        main.pause().stop().destroy()
        // A second launch, after the first activity is destroyed, queues nothing, so the ask
        // happens only once.
        assertNull(shadowOf(start().get()).nextStartedActivity)
    }

    @Test
    fun aNewTabShowsTheHomePageWhoseLinksOpenTheirScreens() {
        val a = start().get()
        a.findViewById<View>(R.id.btn_new_tab).performClick()
        waitFor("home page") { page(a).pageText.contains("Type an address") }
        assertEquals(listOf("New Tab", "New Tab"), pills(a))
        // Clearing the queue makes each nextStartedActivity below belong to the link just tapped.
        shadowOf(a).clearNextStartedActivities()
        val wv = webView(a)
        for ((link, screen) in listOf("files" to FilesActivity::class.java, "identity" to IdentityActivity::class.java,
                "social" to SocialActivity::class.java)) {
            // As the page's link is tapped: the engine asks the client first.
            assertTrue(wv.webViewClient.shouldOverrideUrlLoading(wv, request("wildroot://$link")))
            looper.idle()
            assertEquals(screen.name, shadowOf(a).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun typingAWebAddressAndGoLoadsItWithItsTrustState() {
        val a = start().get()
        // go() types the address and fires IME_ACTION_GO, the path the keyboard's Go key takes.
        go(a, web)
        waitFor("page") { pills(a) == listOf("Example Web Host") }
        assertEquals(web, address(a))
        assertTrue(page(a).pageText.contains("served by the stand-in web host"))
        // trust() opens and dismisses the trust sheet; https and plain http pages must get
        // different titles.
        assertEquals(a.getString(R.string.trust_https), trust(a))
        go(a, "http://www.example.com/about")
        waitFor("plain http page") { pills(a) == listOf("About - Example Web Host") }
        assertEquals("http://www.example.com/about", address(a))
        assertEquals(a.getString(R.string.trust_http), trust(a))
    }

    @Test
    fun anAddressGivenAsALinkOpensInANewTabAtStartAndWhileRunning() {
        // At launch the strip ends up with just the linked page's tab; newIntent while running
        // adds a second tab and selects it, as the address field shows.
        val c = start(Intent(Intent.ACTION_VIEW, Uri.parse(web + "about")))
        waitFor("link at start") { pills(c.get()) == listOf("About - Example Web Host") }
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)))
        waitFor("link while running") { pills(c.get()) == listOf("About - Example Web Host", "Example Web Host") }
        assertEquals(web, address(c.get()))
    }

    // ── Issue 6: tabs, session, back, menu, downloads ───────────────────────────

    @Test
    fun tabsOpenSelectCloseAndTheirLongPressMenuActs() {
        val a = start().get()
        go(a, web)
        newTab(a); go(a, web + "about")
        newTab(a)
        // Two web pages and a home tab, each selected in turn as it is created.
        waitFor("three tabs") { pills(a) == listOf("Example Web Host", "About - Example Web Host", "New Tab") }
        pill(a, 0).performClick()
        // Selecting pill 0 puts its WebView into the container, so webView(a) reads that tab's
        // URL.
        assertEquals(web, webView(a).url)
        longPress(a, 0, "Pin")
        assertEquals("📌 Example Web Host", pills(a)[0])
        longPress(a, 0, "Reload")
        assertTrue(page(a).loading)
        waitFor("reloaded") { !page(a).loading }
        // The close button inside a pill closes only that tab, leaving two.
        pill(a, 2).findViewById<View>(R.id.tab_close).performClick()
        assertEquals(2, pills(a).size)
        newTab(a)
        // With three pills again, Close others from pill 2 removes the unpinned tab 1 and keeps
        // the pressed tab and the pinned one.
        longPress(a, 2, "Close others")
        // The pinned tab stays.
        assertEquals(listOf("📌 Example Web Host", "New Tab"), pills(a))
        // Closing the home tab and then unpinning leaves a single plain web tab.
        longPress(a, 1, "Close")
        longPress(a, 0, "Unpin")
        assertEquals(listOf("Example Web Host"), pills(a))
    }

    @Test
    fun tabsBeyondKeepLiveAndIdleTabsSleepDimmedAndWakeWhenSelected() {
        // Written before start so the activity reads them as it builds; commit() writes
        // synchronously. With keepLive 2 and three tabs one must sleep, and idleMinutes 0 lets the
        // other background tab sleep once the clock moves on.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putInt("tabs.keepLive", 2).putLong("tabs.idleMinutes", 0).commit()
        val a = start().get()
        go(a, web)
        newTab(a); go(a, web + "about")
        newTab(a)
        waitFor("three tabs") { pills(a).size == 3 && !page(a).loading }
        // Two live WebViews at most: the oldest background tab sleeps, dimmed.
        assertEquals(listOf(0.45f, 1f, 1f), (0..2).map { pill(a, it).alpha })
        // Two minutes of looper time let the idle check run: tab 1 dims too, and only the selected
        // tab keeps full alpha.
        looper.idleFor(Duration.ofMinutes(2))
        assertEquals(listOf(0.45f, 0.45f, 1f), (0..2).map { pill(a, it).alpha })
        // Selecting a sleeping tab brings its page back and undims its pill.
        pill(a, 0).performClick()
        waitFor("woken tab") { page(a).pageText.contains("served by the stand-in web host") }
        assertEquals(1f, pill(a, 0).alpha)
    }

    @Test
    fun theSessionComesBackWithTabsPinsTheSelectionAndASearchQuery() {
        // The controller is kept so the lifecycle can be driven through pause, stop and destroy.
        val c = start(); val a = c.get()
        go(a, web)
        waitFor("page") { pills(a) == listOf("Example Web Host") }
        longPress(a, 0, "Pin")
        newTab(a)
        // "hello world" is not an address, so the third tab runs a search and is titled as one.
        newTab(a); go(a, "hello world")
        pill(a, 0).performClick()
        // The app goes to the background while the page loads, and is closed later.
        go(a, web + "about")
        c.pause().stop()
        waitFor("page in the background") { !page(a).loading }
        c.destroy()
        // Three seconds of looper time pass before the file is checked, so a write scheduled after
        // destroy can run.
        looper.idleFor(Duration.ofSeconds(3))
        assertTrue(File(a.filesDir, "session.json").isFile)

        // A fresh activity restores order, pin and selection, and the page that finished loading
        // in the background, not the one typed before it.
        val b = start().get()
        waitFor("restored page") { pills(b)[0] == "📌 About - Example Web Host" && page(b).pageText.contains("A second page") }
        assertEquals(listOf("📌 About - Example Web Host", "New Tab", "hello world — Search"), pills(b))
        assertEquals(web + "about", address(b))
        pill(b, 1).performClick()
        waitFor("restored home page") { page(b).pageText.contains("Type an address") }
        // The search tab restores its query into the address field and shows the search panel
        // instead of a web page.
        pill(b, 2).performClick()
        assertEquals("hello world", address(b))
        assertTrue(b.findViewById<View>(R.id.search_panel).isShown)
    }

    @Test
    fun backGoesBackInThePageElseToTheBackgroundAndForwardAndReloadAct() {
        val a = start().get()
        go(a, "hello world")
        back(a)
        // From the search results, Back sends the app to the background.
        assertTrue(shadowOf(a).isTaskMovedToBack)
        go(a, web)
        waitFor("first page") { pills(a) == listOf("Example Web Host") }
        go(a, web + "about")
        waitFor("second page") { pills(a) == listOf("About - Example Web Host") }
        // With history in the page, Back goes back a page instead of leaving the app.
        back(a)
        waitFor("back") { pills(a) == listOf("Example Web Host") }
        assertEquals(web, address(a))
        menu(a, "Forward")
        waitFor("forward") { pills(a) == listOf("About - Example Web Host") }
        a.findViewById<View>(R.id.btn_reload).performClick()
        assertTrue(page(a).loading)
        waitFor("reloaded") { !page(a).loading }
        assertEquals(web + "about", address(a))
    }

    @Test
    fun theMenuSharesCopiesShowsAboutAndOpensTheScreens() {
        noIdentity()
        // With no apps installed, the Apps item at the end shows the apps_none toast.
        Wildroot.apps.list().forEach { Wildroot.apps.uninstall(it.id) }
        val a = start().get()
        go(a, web)
        waitFor("page") { pills(a) == listOf("Example Web Host") }
        shadowOf(a).clearNextStartedActivities()
        menu(a, "Share page")
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent, and the page's address travels as its EXTRA_TEXT.
        assertEquals(web, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        menu(a, "Copy link")
        assertEquals(web, a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        menu(a, "About")
        // texts() flattens the dialog's views into one string, so the check holds whichever view
        // carries the text.
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Wildroot for Android"))
        ShadowDialog.getLatestDialog().dismiss()
        for ((item, screen) in listOf(R.string.menu_identity to IdentityActivity::class.java,
                R.string.menu_files to FilesActivity::class.java, R.string.menu_social to SocialActivity::class.java)) {
            menu(a, a.getString(item))
            assertEquals(screen.name, shadowOf(a).nextStartedActivity.component?.className)
        }
        menu(a, a.getString(R.string.apps_title))
        assertEquals(a.getString(R.string.apps_none), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aDownloadGoesToTheDownloadManagerWithUserAgentAndCookiesAndIsListed() {
        // The cookie is set before the activity starts so that the download request can carry it.
        CookieManager.getInstance().setCookie(web, "session=s3")
        val a = start().get()
        go(a, web + "about")
        waitFor("page") { pills(a) == listOf("About - Example Web Host") }
        val wv = webView(a)
        val link = web + "files/notes.txt"
        // A tapped link: the client lets the engine load it, and the engine finds a download.
        assertFalse(wv.webViewClient.shouldOverrideUrlLoading(wv, request(link)))
        wv.loadUrl(link)
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        // requestCount counts requests enqueued with DownloadManager; the wait covers the engine's
        // download callback.
        waitFor("download") { dm.requestCount == 1 }
        val req = shadowOf(dm.getRequest(0))
        assertEquals(Uri.parse(link), req.uri)
        assertTrue(req.requestHeaders.any { it.first == "User-Agent" && it.second == wv.settings.userAgentString })
        assertTrue(req.requestHeaders.any { it.first == "Cookie" && it.second == "session=s3" })
        // The tab keeps the page it was on; the download does not navigate it.
        assertEquals("About - Example Web Host", pills(a)[0])
        // The system's part: the transfer lands in Downloads with the web host's bytes.
        waitFor("downloaded") { req.status == DownloadManager.STATUS_SUCCESSFUL }
        // destination is a file Uri, so its path names the file on disk.
        val file = File(req.destination.path!!)
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file.parentFile)
        assertEquals("Notes kept by the stand-in web host.\n", file.readText())
        menu(a, "Downloads")
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The row lists file name, state and size; the 37-byte file is shown as 0KB.
        assertEquals("notes.txt  (done · 0KB)", list.adapter.getItem(0))
        // Tapping the row opens the file with ACTION_VIEW on its destination Uri.
        shadowOf(list).performItemClick(0)
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(req.destination, view.data)
    }

    @Test
    fun closingTheLastTabLeavesAFreshHomeTab() {
        val a = start().get()
        go(a, web)
        waitFor("page") { pills(a) == listOf("Example Web Host") }
        // Closing the only tab leaves a fresh home tab with an empty address instead of an empty
        // strip.
        pill(a, 0).findViewById<View>(R.id.tab_close).performClick()
        waitFor("home page") { page(a).pageText.contains("Type an address") }
        assertEquals(listOf("New Tab"), pills(a))
        assertEquals("", address(a))
    }

    @Test
    fun aCorruptSessionIsSetAsideAndTheAppStartsOnTheHomePage() {
        // The JSON is cut off mid-object, so parsing fails on start.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "session.json").apply { writeText("{\"version\":1,\"tabs\":[{") }
        val a = start().get()
        assertEquals(listOf("New Tab"), pills(a))
        // The bad file is renamed with a .bad suffix instead of being deleted, and the app starts
        // with one home tab.
        assertFalse(file.exists())
        assertTrue(File(file.path + ".bad").isFile)
    }

    // ── Driving the app as a user does ──────────────────────────────────────────

    /** Wildroot outlives each test: forget the names other tests claimed. */
    private fun noIdentity() = Wildroot.identities.identities().forEach { Wildroot.identities.remove(it.name) }

    /**
     * A null intent gives a plain launch; setup() runs create, start, resume and visible.
     */
    private fun start(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** Runs the main looper (its clock too) in small steps of real time until [done] holds, 10 s at most. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // The deadline uses nanoTime because idleFor moves only Robolectric's clock; each pass
        // advances 50 ms of each, so about 200 passes fit in the 10 s, and the sleep gives
        // background threads real time to post their results.
        val end = System.nanoTime() + 10_000_000_000
        while (!done()) {
            check(System.nanoTime() < end) { "timed out waiting for $what" }
            looper.idleFor(Duration.ofMillis(50)); Thread.sleep(50)
        }
    }

    private fun go(a: MainActivity, address: String) {
        // onEditorAction with IME_ACTION_GO calls the field's editor-action listener as pressing
        // Go would.
        a.findViewById<EditText>(R.id.url_input).apply { setText(address); onEditorAction(EditorInfo.IME_ACTION_GO) }
    }

    private fun newTab(a: MainActivity) { a.findViewById<View>(R.id.btn_new_tab).performClick(); looper.idle() }
    /**
     * Goes through the back dispatcher so the activity's registered callbacks handle it as a
     * system Back would.
     */
    private fun back(a: MainActivity) { a.onBackPressedDispatcher.onBackPressed(); looper.idle() }
    private fun address(a: MainActivity) = a.findViewById<EditText>(R.id.url_input).text.toString()
    private fun strip(a: MainActivity) = a.findViewById<LinearLayout>(R.id.tab_strip)
    private fun pill(a: MainActivity, i: Int): View = strip(a).getChildAt(i)
    /**
     * childCount - 1 leaves out the strip's last child, the new-tab button; each pill contributes
     * its tab_title text.
     */
    private fun pills(a: MainActivity) = (0 until strip(a).childCount - 1).map { pill(a, it).findViewById<TextView>(R.id.tab_title).text.toString() }
    /**
     * The active tab's WebView is taken as the container's first child; the cast fails if that
     * child is anything else.
     */
    private fun webView(a: MainActivity) = a.findViewById<FrameLayout>(R.id.web_container).getChildAt(0) as WebView
    /**
     * Shadow.extract returns the ShadowWebView whose pageText and loading the tests read.
     */
    private fun page(a: MainActivity): ShadowWebView = Shadow.extract(webView(a))

    /** Taps [title] in the menu of [a]'s menu button, or of pill [i]'s long press. */
    private fun menu(a: MainActivity, title: String) { a.findViewById<View>(R.id.btn_menu).performClick(); pick(title) }
    private fun longPress(a: MainActivity, i: Int, title: String) { pill(a, i).performLongClick(); pick(title) }
    /**
     * Takes the most recently shown popup menu, finds the item whose title matches exactly (first
     * throws if there is none) and runs it; performIdentifierAction returns true only when the
     * item was handled.
     */
    private fun pick(title: String) {
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }
        assertTrue(menu.performIdentifierAction(item.itemId, 0))
    }

    /** The trust sheet's title, as tapping the trust icon shows it. */
    private fun trust(a: MainActivity): String {
        a.findViewById<View>(R.id.trust_icon).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        // Dismissing the sheet keeps it from staying open over later steps.
        return sheet.findViewById<TextView>(R.id.sheet_title).text.toString().also { sheet.dismiss() }
    }

    /**
     * Depth-first: a TextView gives its text, a group joins its children's texts with newlines,
     * and any other view gives an empty string.
     */
    private fun texts(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString("\n") { texts(v.getChildAt(it)) }
        else -> ""
    }

    /**
     * A main-frame GET with a user gesture and no headers, as a tapped link would send; only the
     * URL varies.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
