package one.hns.browser.identity

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import one.hns.browser.MainActivity
import one.hns.browser.R
import one.hns.browser.Wildroot
import one.hns.browser.core.crypto.Nip19
import one.hns.browser.core.identity.ClaimFlow
import one.hns.browser.core.identity.IdentityFile
import one.hns.browser.core.identity.IdentityStore
import one.hns.browser.core.social.PersistedSessions
import one.hns.browser.stubs.Registry
import one.hns.browser.stubs.ShadowWebView
import one.hns.browser.stubs.StandIns
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class IdentityActivityTest {
    /**
     * A getter, so Wildroot.identities is read again on each use rather than captured once when
     * the test object is built.
     */
    private val store get() = Wildroot.identities
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Removes every identity left by an earlier test and resets the registry mode, so no test sees
     * another's names or setting.
     */
    @Before fun clean() {
        StandIns.start()
        Registry.mode = ""
        store.identities().forEach { store.remove(it.name) }
    }

    /**
     * Resets the mode again after each test, so a test that fails after setting a mode does not
     * carry it into the next.
     */
    @After fun up() { Registry.mode = "" }

    /**
     * A label that breaks the length rule gets its message at once with no registry round trip. A
     * valid label is looked up, and the same label reads as taken once another device holds it.
     */
    @Test fun pickingANameChecksTheRulesAtOnceThenTheRegistry() {
        val a = open("pick")
        val tlds = a.findViewById<Spinner>(R.id.tld_spinner)
        // The spinner's adapter fills asynchronously, so wait for both suffixes before reading
        // them.
        until { tlds.adapter?.count == 2 }
        assertEquals(listOf(".wildroot", ".free"), (0 until 2).map { tlds.adapter.getItem(it) })
        a.type("ab")
        assertEquals("Free names are at least 4 characters.", a.text(R.id.availability))
        a.type("birch")
        waitFor("birch.wildroot is free") { a.text(R.id.availability) }
        assertTrue(a.findViewById<View>(R.id.btn_claim).isEnabled)
        // elsewhere claims the label through a separate store, so the registry knows the name but
        // this phone holds no key; typing it again starts a fresh lookup.
        elsewhere("birch")
        a.type("birch")
        waitFor("birch.wildroot is taken · already claimed") { a.text(R.id.availability) }
        assertFalse(a.findViewById<View>(R.id.btn_claim).isEnabled)
    }

    @Test fun withTheRegistryUnreachableThePickPanelSaysSo() {
        Registry.mode = "down"
        val a = open("pick")
        waitFor(a.getString(R.string.id_registry_offline)) { a.text(R.id.availability) }
        a.type("birch")
        until { a.text(R.id.availability).startsWith("Could not check that name: ") }
        assertFalse(a.findViewById<View>(R.id.btn_claim).isEnabled)
    }

    /**
     * A successful claim shows the done panel, makes the name main and reaches the home page and
     * menu. With the registry in refuse mode, a second claim shows the registry's reason and
     * stores nothing.
     */
    @Test fun aClaimedNameBecomesMainAndARefusedOneShowsWhy() {
        val a = open("pick")
        a.type("cedar")
        waitFor("cedar.wildroot is free") { a.text(R.id.availability) }
        a.click(R.id.btn_claim)
        until { a.shown(R.id.panel_done) }
        assertEquals("cedar.wildroot", a.text(R.id.done_name))
        // The expected npub is built as the app would: the stored nostr public key passed through
        // ClaimFlow.hex, then NIP-19 encoded.
        val npub = Nip19.encodeNpub(ClaimFlow.hex(store.get("cedar.wildroot")!!.keys.getValue("nostr").publicKey))
        assertEquals(listOf("Website: https://cedar.wildroot.io", "Mail: cedar@cedar.wildroot.io", "Social: $npub", "Back up your key now"),
            texts(a.findViewById(R.id.done_rows)))
        assertEquals("cedar.wildroot", store.main()?.name)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until { "cedar.wildroot · Social · Files" in page(home) }
        home.findViewById<View>(R.id.btn_menu).performClick()
        assertEquals("cedar.wildroot", ShadowPopupMenu.getLatestPopupMenu().menu.findItem(7).title)
        a.click(R.id.btn_done_browse)
        // Browse only records a started intent under Robolectric, so the test builds MainActivity
        // from that intent itself.
        val site = Robolectric.buildActivity(MainActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        until { "This name is claimed" in page(site) }

        // The same activity is reused for the second claim.
        Registry.mode = "refuse"
        a.click(R.id.btn_claim_another)
        a.type("cedar-two")
        waitFor("cedar-two.wildroot is free") { a.text(R.id.availability) }
        a.click(R.id.btn_claim)
        waitFor("New claims are paused at the registry.") { a.text(R.id.availability) }
        assertNull(store.get("cedar-two.wildroot"))
    }

    /**
     * The identity is in the store while the failure dialog is still showing. The list shows it as
     * unknown, and a later claim of the same name keeps that saved secret key rather than making a
     * new one.
     */
    @Test fun aClaimTheRegistryNeverAnsweredIsSentAgainWithItsSavedKey() {
        val a = open("pick")
        a.type("aspen")
        waitFor("aspen.wildroot is free") { a.text(R.id.availability) }
        Registry.mode = "down"
        a.click(R.id.btn_claim)
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Read before the dialog is answered, proving the key was stored before the registry
        // replied.
        val saved = store.get("aspen.wildroot")!!
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { a.shown(R.id.panel_list) }
        // The third shown text of a row is its state.
        assertEquals(a.getString(R.string.id_state_unknown), texts(a.row("aspen.wildroot"))[2])
        Registry.mode = ""
        a.click(R.id.btn_claim_another)
        a.type("aspen")
        waitFor("aspen.wildroot is free") { a.text(R.id.availability) }
        a.click(R.id.btn_claim)
        until { a.shown(R.id.panel_done) }
        assertEquals(saved.secretKey, store.get("aspen.wildroot")!!.secretKey)
    }

    @Test fun aKeyImportsAsAKeyFileAsABareNsecOrFromAPickedFile() {
        val other = elsewhere("dune")
        val backup = IdentityFile.export(other)
        val a = open("pick")
        a.click(R.id.btn_have_key)
        // Both local helpers share the activity a; imported removes the name again and returns to
        // the import panel, so the next path imports the same key fresh.
        fun import(text: String) { a.findViewById<EditText>(R.id.import_input).setText(text); a.click(R.id.btn_import) }
        fun imported() {
            until { a.shown(R.id.panel_done) }
            assertEquals("dune.wildroot", a.text(R.id.done_name))
            assertEquals(other.publicKey, store.get("dune.wildroot")!!.publicKey)
            store.remove("dune.wildroot")
            a.click(R.id.btn_import_another)
        }
        import("dune")
        waitFor("That is not a key file: expected an nsec1… key or JSON.") { a.text(R.id.import_status) }
        import(backup.replace(other.receipt!!.sig, other.receipt!!.sig.reversed()))
        waitFor("The key file's receipt does not match its key and name.") { a.text(R.id.import_status) }
        import(backup)
        imported()
        assertEquals("dune.wildroot is now on this phone", ShadowToast.getTextOfLatestToast())
        import(Nip19.encodeNsec(ClaimFlow.hex(other.secretKey)))
        imported()
        a.click(R.id.btn_import_file)
        a.answer(Intent.ACTION_OPEN_DOCUMENT, File.createTempFile("dune", ".json").apply { writeText(backup) })
        imported()
    }

    /**
     * Walks every item of a row's popup menu against two claimed names.
     */
    @Test fun eachNamesMenuBacksUpDelegatesCopiesMakesMainOpensAndRemoves() {
        val maple = claimed("maple")
        claimed("oakum")
        var a = open()
        assertEquals(listOf("maple.wildroot", "Main", "Live", "https://maple.wildroot.io", "maple@maple.wildroot.io"),
            texts(a.row("maple.wildroot")).take(5))
        // The popup's items are looked up by string resource ids used as item ids.
        fun menu(name: String, item: Int) {
            a.row(name).findViewById<View>(R.id.id_menu).performClick()
            ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(item, 0)
        }
        // Presses the positive button of the most recent AlertDialog.
        fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        menu("maple.wildroot", R.string.id_menu_backup)
        // Backup writes through a create-document picker into the temp file.
        val backup = a.answer(Intent.ACTION_CREATE_DOCUMENT, File.createTempFile("maple", ".json"))
        waitFor("Saved the key file for maple.wildroot") { ShadowToast.getTextOfLatestToast() }
        // The saved file parses back to the same secret key.
        assertEquals(maple.secretKey, IdentityFile.parse(backup.readText()).let { ClaimFlow.hex(it.secret) })
        // The same file imports again, and what the phone knew of the name stays.
        PersistedSessions.disconnect(store, store.get("maple.wildroot")!!, "bluesky-session", 1)
        a.click(R.id.btn_import_another)
        a.click(R.id.btn_import_file)
        a.answer(Intent.ACTION_OPEN_DOCUMENT, backup)
        until { a.shown(R.id.panel_done) }
        assertTrue(PersistedSessions.isDisconnected(store.get("maple.wildroot")!!, "bluesky-session"))

        // A new activity, since the re-import left the old one on its done panel.
        a = open()
        menu("maple.wildroot", R.string.id_menu_delegate)
        confirm()
        val delegation = JSONObject(a.answer(Intent.ACTION_CREATE_DOCUMENT, File.createTempFile("maple", ".json")).readText())
        assertEquals("hns-delegation-v1", delegation.getString("format"))
        // The delegation file carries a format tag and no keys member.
        assertFalse(delegation.has("keys"))

        menu("maple.wildroot", R.string.id_menu_copy_npub)
        assertEquals(Nip19.encodeNpub(ClaimFlow.hex(maple.keys.getValue("nostr").publicKey)), clipboard())

        menu("oakum.wildroot", R.string.id_menu_main)
        // The main badge updates asynchronously.
        until { a.row("oakum.wildroot").findViewById<View>(R.id.id_main_badge).visibility == View.VISIBLE }
        assertEquals("oakum.wildroot", store.main()?.name)

        menu("maple.wildroot", R.string.id_menu_open_site)
        val site = shadowOf(a).nextStartedActivity
        // Open site starts an activity whose data is the name's website URL.
        assertEquals(Uri.parse("https://maple.wildroot.io"), site.data)
        val browser = Robolectric.buildActivity(MainActivity::class.java, site).setup().get()
        until { "This name is claimed" in page(browser) }

        menu("maple.wildroot", R.string.id_menu_remove)
        confirm()
        // The removed row leaves the list once the confirm has been handled.
        until { a.rows().none { texts(it)[0] == "maple.wildroot" } }
        assertNull(store.get("maple.wildroot"))
        // A session stored late, by a connect begun before the removal, leaves the name removed.
        PersistedSessions.disconnect(store, maple, "bluesky-session", 2)
        assertNull(store.get("maple.wildroot"))
    }

    /**
     * fern, claimed normally, shows Fediverse ready. hazel.free, claimed while the registry is
     * behind, shows mail being set up and the rest not set up. Each field row copies its value.
     */
    @Test fun eachNamesServiceLoginsShowReadyPendingOrNoneWithCopyableFields() {
        claimed("fern")
        Registry.mode = "behind"
        claimed("hazel", "free")
        val a = open()
        fun services(name: String) = a.row(name).findViewById<ViewGroup>(R.id.id_services)
        until { "Fediverse · Ready" in texts(services("fern.wildroot")) && "Mail · Being set up" in texts(services("hazel.free")) }
        assertEquals(listOf("Mail · Being set up", "Bluesky · Not set up", "Fediverse · Not set up"),
            texts(services("hazel.free")).filter { " · " in it })
        val fern = services("fern.wildroot")
        assertEquals("fern@fern.wildroot.io", copy(fern, "address"))
        val made = JSONObject(Registry.names["fern.wildroot"]!!).getJSONObject("accounts")
        assertEquals(made.getJSONObject("mail").getString("password"), copy(fern, "password"))
        assertEquals("fern.wildroot.io", copy(fern, "handle"))
        assertEquals(made.getJSONObject("fediverse").getString("token"), copy(fern, "token"))
    }

    /**
     * On first start MainActivity offers the pick screen. Not now closes it, and the next start
     * offers nothing and shows only the plain claim link.
     */
    @Test fun notNowOnFirstStartLeavesAPlainClaimLink() {
        val offer = shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get()).nextStartedActivity
        assertEquals("pick", offer.getStringExtra("start"))
        val a = Robolectric.buildActivity(IdentityActivity::class.java, offer).setup().get()
        a.click(R.id.btn_not_now)
        assertTrue(a.isFinishing)
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(again).nextStartedActivity)
        until { "Claim a name" in page(again) }
        assertFalse("Claim your free name" in page(again))
    }

    // ── helpers ──

    private fun open(start: String? = null): IdentityActivity = Robolectric.buildActivity(IdentityActivity::class.java,
        Intent(app, IdentityActivity::class.java).apply { if (start != null) putExtra("start", start) }).setup().get()

    /**
     * Claims straight through ClaimFlow on the app's store, skipping the screen. The cast fails
     * the test if the outcome is not Claimed.
     */
    private fun claimed(label: String, tld: String = "wildroot") =
        (ClaimFlow(store, Wildroot.registry).claim(label, tld) as ClaimFlow.Outcome.Claimed).identity

    /** A name claimed on another device: its key is not on this phone. */
    private fun elsewhere(label: String) = (ClaimFlow(IdentityStore(File.createTempFile("other", ".json").apply { delete() },
        IdentityStore.PlainSealer), Wildroot.registry).claim(label, "wildroot") as ClaimFlow.Outcome.Claimed).identity

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.type(s: String) = findViewById<EditText>(R.id.label_input).setText(s)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Each direct child of names_container is one name's row.
     */
    private fun Activity.rows() = findViewById<LinearLayout>(R.id.names_container).children.toList()
    /**
     * A row is matched by its first shown text; first throws if no row has that name.
     */
    private fun Activity.row(name: String) = rows().first { texts(it)[0] == name }

    /** Answers the document picker the screen opened with [file] (a document provider's Uri for a new one). */
    private fun Activity.answer(action: String, file: File): File {
        // Waits until the screen has asked for a result.
        until { shadowOf(this).peekNextStartedActivityForResult() != null }
        // Reading nextStartedActivityForResult consumes the request, so it is peeked first.
        val asked = shadowOf(this).nextStartedActivityForResult.intent
        assertEquals(action, asked.action)
        // Opening gets a file Uri directly. Creating gets a content Uri whose output stream is
        // registered to write into the file, so the app's save lands there.
        val uri = if (action == Intent.ACTION_OPEN_DOCUMENT) Uri.fromFile(file) else Uri.parse("content://documents/document/${file.name}")
            .also { shadowOf(contentResolver).registerOutputStreamSupplier(it) { FileOutputStream(file) } }
        shadowOf(this).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
        // A save happens after the result is delivered, so for create wait until the file has
        // bytes; opening needs no wait.
        until { action == Intent.ACTION_OPEN_DOCUMENT || file.length() > 0 }
        return file
    }

    private fun copy(services: ViewGroup, key: String): String {
        // Finds the field row whose first text starts with the key and clicks its second child,
        // which copies the value to the clipboard.
        services.children.filterIsInstance<LinearLayout>().first { texts(it)[0].startsWith("$key: ") }.getChildAt(1).performClick()
        return clipboard()
    }

    /**
     * Fails with a null error if nothing was copied.
     */
    private fun clipboard() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /** The texts of the views shown in [v], in order. */
    private fun texts(v: View): List<String> = when {
        // Hidden views give no text, so assertions see only what is on screen.
        v.visibility != View.VISIBLE -> emptyList()
        // Depth-first, so texts come out in layout order.
        v is ViewGroup -> v.children.flatMap { texts(it) }.toList()
        v is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /**
     * Joins the page text of every WebView under the window's decor view, as kept by
     * ShadowWebView.
     */
    private fun page(a: Activity): String = webViews(a.window.decorView).joinToString { Shadow.extract<ShadowWebView>(it).pageText }
    private fun webViews(v: View): List<WebView> = if (v is WebView) listOf(v) else (v as? ViewGroup)?.children?.flatMap { webViews(it) }?.toList().orEmpty()

    /**
     * Each pass idles the main looper by 100 ms of simulated time, then sleeps 20 ms of real time
     * so background work can finish. After ten real seconds the final assert fails.
     */
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue("timed out", ok())
    }

    /**
     * The timeout is swallowed so a failure reports expected against actual through assertEquals
     * rather than a bare timed out.
     */
    private fun waitFor(expected: Any?, actual: () -> Any?) {
        runCatching { until { actual() == expected } }
        assertEquals(expected, actual())
    }
}
