/*
 * Robolectric tests of the Files screen against in-process stubs. Each test claims a fresh name,
 * sets its plan and seeds pins through the pin client as another device would. It then opens
 * FilesActivity and drives buttons, row menus, dialogs and picker results. Work finishes off the
 * main thread, so checks go through until, which runs main-looper tasks and polls a condition.
 * Results are read from views, toasts, started intents, the clipboard, the Zone stub's TXT records
 * and Content.roots. Some tests also open MainActivity to see a pin or published name render.
 */
package one.hns.browser.files

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import one.hns.browser.MainActivity
import one.hns.browser.R
import one.hns.browser.Wildroot
import one.hns.browser.core.crypto.Hex
import one.hns.browser.core.identity.ClaimFlow
import one.hns.browser.core.identity.IdentityStore
import one.hns.browser.core.storage.ByteProvider
import one.hns.browser.core.identity.NostrEvent
import one.hns.browser.identity.IdentityActivity
import one.hns.browser.stubs.Content
import one.hns.browser.stubs.Pinthis
import one.hns.browser.stubs.ShadowWebView
import one.hns.browser.stubs.Zone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowLog
import org.xbill.DNS.Name
import org.xbill.DNS.TXTRecord
import org.xbill.DNS.Type
import java.io.File
import java.nio.file.Files
import java.security.SecureRandom
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FilesActivityTest {
    /** A name claimed now from the registry (the only one held), on [plan], holding [files] uploaded from another device, oldest first. */
    private fun user(plan: String, vararg files: Pair<String, String>): IdentityStore.Identity {
        // Every stored identity is removed first, so the claimed name is the only one held.
        val store = Wildroot.identities
        store.identities().forEach { store.remove(it.name) }
        // A random label of t plus 12 hex digits keeps claimed names apart across tests.
        val label = "t" + Hex.encode(ByteArray(6).also(SecureRandom()::nextBytes))
        val id = (ClaimFlow(store, Wildroot.registry).claim(label, "wildroot") as ClaimFlow.Outcome.Claimed).identity
        Pinthis.setPlan(id.publicKey, plan)
        // The 5 ms pause spaces the uploads apart, so the newest-first order the tests check is
        // well defined.
        for ((name, text) in files) { Wildroot.pinthisFor(id).uploadFile(name, name, text.toByteArray()); Thread.sleep(5) }
        return id
    }

    private fun until(what: String, cond: () -> Boolean) {
        // This polls for up to 10 s. Each round runs main-looper tasks due within 20 ms, then
        // sleeps 20 ms so background threads can post. A timeout fails with the HnsFiles log lines
        // attached.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            assertTrue("timed out: $what " + ShadowLog.getLogs().filter { it.tag == "HnsFiles" }.map { it.msg }, System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** The Files screen, once its pins have loaded. */
    private fun files(pins: Int): FilesActivity = Robolectric.buildActivity(FilesActivity::class.java).setup().get().also { a ->
        until("$pins pins listed") { a.findViewById<TextView>(R.id.files_count).text.startsWith("$pins files") && rows(a).size == pins }
    }

    /**
     * This reads the ListView's laid-out child views, not its adapter.
     */
    private fun rows(a: Activity) = a.findViewById<ListView>(R.id.files_list).let { l -> (0 until l.childCount).map(l::getChildAt) }
    /**
     * A hidden TextView reads as an empty string, so tests can assert that a badge or note is
     * absent.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).let { if (it.isShown) it.text.toString() else "" }

    /** Taps a row's menu button, then the item titled [title]. */
    private fun menu(a: Activity, row: Int, title: Int) {
        rows(a)[row].findViewById<View>(R.id.pin_menu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The item is matched by its resource title, and its listener is then called directly.
        val item = (0 until popup.menu.size()).map(popup.menu::getItem).first { it.title == a.getString(title) }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun status(a: Activity) = text(a.window.decorView, R.id.files_status)
    /**
     * Each TXT record's strings are joined into one.
     */
    private fun txt(name: String) = Zone.find(Name.fromString("$name."), Type.TXT).map { (it as TXTRecord).strings.joinToString("") }

    @Test fun withoutAClaimedNameOffersToClaimOne() {
        Wildroot.identities.let { s -> s.identities().forEach { s.remove(it.name) } }
        val secret = ByteArray(32).also(SecureRandom()::nextBytes)
        // This identity is put straight into the store, never claimed, which the screen answers
        // with the need-a-name dialog.
        Wildroot.identities.put(IdentityStore.Identity("unclaimed.wildroot", Hex.encode(secret), NostrEvent.pubkeyHex(secret)))
        val a = Robolectric.buildActivity(FilesActivity::class.java).setup().get()
        assertEquals(a.getString(R.string.files_need_name_body), message())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the button's handler start the identity screen and finish this one.
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(IdentityActivity::class.java.name, next.component?.className)
        assertEquals("pick", next.getStringExtra("start"))
        assertTrue(a.isFinishing)
    }

    @Test fun headerShowsPlanUsageAndThePrivatePlanNote() {
        val id = user("free", "notes.txt" to "n".repeat(100 * 1024))
        val a = files(1)
        assertEquals("Free plan · ${id.name}", text(a.window.decorView, R.id.files_plan))
        // 100 KB of a 2.0 MB plan is 102400 / 2097152, about 0.0488, shown as 48 in thousandths
        // with the fraction dropped.
        assertEquals(48, a.findViewById<ProgressBar>(R.id.files_usage).progress)
        assertEquals("Stored 100 KB of 2.0 MB · served 0 B of 0 B this month", text(a.window.decorView, R.id.files_usage_text))
        assertEquals(a.getString(R.string.files_no_public_pins), text(a.window.decorView, R.id.files_note))
        // The plan keeps pins private: Publish is refused before any name is offered.
        menu(a, 0, R.string.files_menu_publish)
        assertEquals(a.getString(R.string.files_no_public_pins), ShadowToast.getTextOfLatestToast())
    }

    @Test fun listShowsPinsNewestFirstWithSizesAndPublishedBadges() {
        val id = user("personal", "a.txt" to "first", "b.txt" to "second!")
        // The pin is published from outside the screen, so the badge must come from the screen's
        // own reload.
        val cid = Pinthis.pinsOf(id.publicKey).values.first { it["name"] == "b.txt" }["cid"] as String
        Wildroot.publishFor(id).publish(id.name, cid, 7)
        val a = files(2)
        assertEquals("", text(a.window.decorView, R.id.files_note))
        until("badge") { text(rows(a)[0], R.id.pin_published).isNotEmpty() }
        assertEquals(listOf("b.txt", "a.txt"), rows(a).map { text(it, R.id.pin_name) })
        // The sizes come from the uploaded text: second! is 7 bytes and first is 5.
        assertTrue(text(rows(a)[0], R.id.pin_meta).startsWith("7 B · "))
        assertTrue(text(rows(a)[1], R.id.pin_meta).startsWith("5 B · "))
        assertEquals("Published at ${id.name}", text(rows(a)[0], R.id.pin_published))
        assertEquals("", text(rows(a)[1], R.id.pin_published))
    }

    @Test fun uploadSendsThePickedFilesWithProgress() {
        user("free")
        val a = files(0)
        a.findViewById<Button>(R.id.btn_upload).performClick()
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
        val dir = Files.createTempDirectory("picked").toFile()
        val uris = listOf("one.txt" to "hello", "two.txt" to "world!").map { (n, t) -> Uri.fromFile(File(dir, n).apply { writeText(t) }) }
        // The two picks arrive as ClipData items, as a multi-select document picker returns them.
        val clip = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) }
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // Right after the result arrives, before the upload completes, progress shows and Upload
        // is disabled.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.files_progress).visibility)
        assertFalse(a.findViewById<Button>(R.id.btn_upload).isEnabled)
        until("two pins") { rows(a).size == 2 }
        assertEquals(listOf("two.txt", "one.txt"), rows(a).map { text(it, R.id.pin_name) })
        // The toast shows the CID cut to 16 characters, bafkrei plus 9, followed by an ellipsis.
        assertTrue(ShadowToast.getTextOfLatestToast().matches(Regex("Uploaded bafkrei[a-z2-7]{9}…")))
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.files_progress).visibility)
    }

    /**
     * The system's documents provider for a folder of this machine, answering the tree picker's DocumentsContract URIs.
     * A plain ContentProvider: Robolectric's resolver calls only the pre-O query form, which DocumentsProvider refuses; the
     * files' bytes come through the resolver's registered streams, as ParcelFileDescriptor needs java.io opened to Robolectric.
     */
    class Docs : ContentProvider() {
        override fun onCreate() = true
        /**
         * The document ID's part after ':' is a path under root, so primary:Trip maps to
         * root/Trip.
         */
        private fun file(uri: Uri) = File(root, DocumentsContract.getDocumentId(uri).substringAfter(':'))
        /**
         * Children are listed by name, and each one's ID appends /name. Folders carry the
         * directory MIME type, so the walk can descend into days.
         */
        override fun query(uri: Uri, projection: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(projection).apply {
            for (f in file(uri).listFiles()!!.sortedBy { it.name }) newRow().add(Document.COLUMN_DISPLAY_NAME, f.name).add(Document.COLUMN_SIZE, f.length())
                .add(Document.COLUMN_DOCUMENT_ID, DocumentsContract.getDocumentId(uri) + "/" + f.name)
                .add(Document.COLUMN_MIME_TYPE, if (f.isDirectory) Document.MIME_TYPE_DIR else "text/plain")
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        /**
         * Each test sets this before the provider is queried; reading a lateinit property while it
         * is unset throws.
         */
        companion object { lateinit var root: File }
    }

    @Test fun uploadFolderSendsThePickedTreeAsOnePin() {
        val id = user("free")
        Docs.root = Files.createTempDirectory("storage").toFile()
        File(Docs.root, "Trip/days").mkdirs()
        File(Docs.root, "Trip/index.html").writeText("<h1>Trip</h1>")
        File(Docs.root, "Trip/days/one.txt").writeText("day one")
        Robolectric.setupContentProvider(Docs::class.java, "docs.test")
        val a = files(0)
        a.findViewById<Button>(R.id.btn_upload_folder).performClick()
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.action)
        val tree = DocumentsContract.buildTreeDocumentUri("docs.test", "primary:Trip")
        // Each file's bytes come from a stream registered for its tree document URI, built from
        // the same IDs the provider lists.
        for (p in listOf("index.html", "days/one.txt")) shadowOf(a.contentResolver)
            .registerInputStreamSupplier(DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Trip/$p")) { File(Docs.root, "Trip/$p").inputStream() }
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(tree))
        until("the folder pinned") { rows(a).size == 1 }
        assertEquals("Trip", text(rows(a)[0], R.id.pin_name))
        // 20 B is index.html's 13 bytes plus one.txt's 7.
        assertTrue(text(rows(a)[0], R.id.pin_meta).startsWith("20 B · "))
        val cid = Pinthis.pinsOf(id.publicKey).keys.single()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Uploaded ${cid.take(16)}"))
        // Paths inside the single pin are relative to the picked folder and start with a slash.
        assertEquals(setOf("/index.html", "/days/one.txt"), Content.roots["ipfs/$cid"]!!.keys)
    }

    /** A one-page site pinned from another device. */
    private fun site(id: IdentityStore.Identity, text: String) =
        Wildroot.pinthisFor(id).uploadFolder("site", listOf("index.html" to ByteProvider.of("<title>Site</title><p>$text</p>".toByteArray()))).cid

    /** The browser started with [intent], once its page shows [text]. */
    private fun browse(intent: Intent, text: String) {
        val browser = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Reads the page text of the WebView in the browser's container through its shadow, or an
        // empty string while none is there yet.
        val web = { (browser.findViewById<ViewGroup>(R.id.web_container).getChildAt(0) as? WebView)?.let { Shadow.extract<ShadowWebView>(it).pageText }.orEmpty() }
        until("the page shows $text") { web().contains(text) }
    }

    @Test fun openShowsThePinInTheBrowser() {
        val cid = site(user("free"), "Pinned hello")
        val a = files(1)
        menu(a, 0, R.string.files_menu_open)
        val open = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals("ipfs://$cid/", open.dataString)
        browse(open, "Pinned hello")
    }

    @Test fun shareHandsTheGatewayLinkToAChooser() {
        user("free", "s.txt" to "share me")
        val a = files(1)
        // The row's meta line ends with the CID after its last separator.
        val cid = text(rows(a)[0], R.id.pin_meta).substringAfterLast(" · ")
        menu(a, 0, R.string.files_menu_share)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is the gateway link for the CID, ending in a slash.
        assertEquals("https://pinthis.cloud/ipfs/$cid/", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun copyCidPutsItOnTheClipboard() {
        user("free", "c.txt" to "copy me")
        val a = files(1)
        menu(a, 0, R.string.files_menu_copy_cid)
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(text(rows(a)[0], R.id.pin_meta).substringAfterLast(" · "), clip.getItemAt(0).text)
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
    }

    @Test fun publishPointsTheNameAtThePin() {
        val id = user("personal")
        val cid = site(id, "My site")
        val a = files(1)
        menu(a, 0, R.string.files_menu_publish)
        val list = dialog().listView
        // Item 0 is the only name offered, since user left a single identity.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        until("published") { ShadowToast.getTextOfLatestToast() == "Published at ${id.name}" }
        // Publishing writes ipfs= and car= strings at the name and a dnslink record at its
        // _dnslink subdomain.
        assertEquals(listOf("ipfs=$cid", "car=https://pinthis.cloud/ipfs/$cid/"), txt(id.name))
        assertEquals(listOf("dnslink=/ipfs/$cid"), txt("_dnslink.${id.name}"))
        until("badge") { text(rows(a)[0], R.id.pin_published) == "Published at ${id.name}" }
        browse(Intent(Intent.ACTION_VIEW, Uri.parse("hns://${id.name}/")), "My site")
        browse(Intent(Intent.ACTION_VIEW, Uri.parse("https://${id.name}.io/")), "My site") // the name's public host
    }

    @Test fun deleteRemovesThePinAfterConfirming() {
        user("free", "d.txt" to "delete me")
        val a = files(1)
        val cid = text(rows(a)[0], R.id.pin_meta).substringAfterLast(" · ")
        menu(a, 0, R.string.files_menu_delete)
        assertEquals(a.getString(R.string.files_delete_body, "d.txt"), message())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After confirming, the list empties, the empty-state text appears and the pin's content
        // is gone.
        until("no pins") { rows(a).isEmpty() && text(a.window.decorView, R.id.files_empty).isNotEmpty() }
        assertFalse(Content.roots.containsKey("ipfs/$cid"))
    }

    @Test fun uploadPastTheQuotaShowsTheQuotaMessage() {
        // This file fills half of the plan's 2.0 MB.
        user("free", "small.txt" to "x".repeat(1024 * 1024))
        val a = files(1)
        a.findViewById<Button>(R.id.btn_upload).performClick()
        val sent = File.createTempFile("sent", ".txt").apply { writeText("sent first") }
        val big = File.createTempFile("big", ".bin").apply { writeBytes(ByteArray(1024 * 1024 + 1)) }
        val clip = ClipData.newRawUri("", Uri.fromFile(sent)).apply { addItem(ClipData.Item(Uri.fromFile(big))) }
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // The list reloads after the failure, with the file sent before it; the message stays.
        until("reloaded") { rows(a).size == 2 }
        // The second pick is refused: 1048576 + 10 bytes in use plus 1048577 new makes 2097163, 11
        // bytes over 2097152, shown rounded as 1.0 MB.
        assertEquals(a.getString(R.string.files_quota, "The Free plan holds 2.0 MB, 1.0 MB is in use, and this upload needs 1.0 MB."), status(a))
    }

    @Test fun aServerErrorShowsTheErrorMessage() {
        val id = user("free", "gone.txt" to "soon gone")
        val a = files(1)
        val cid = text(rows(a)[0], R.id.pin_meta).substringAfterLast(" · ")
        // The pin vanishes on the server while the screen still lists it, so the delete that
        // follows fails.
        Wildroot.pinthisFor(id).deletePin(cid) // from another device, meanwhile
        menu(a, 0, R.string.files_menu_delete)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("error shown") { status(a).isNotEmpty() }
        // The server's message reaches the status line inside the files_error text.
        assertEquals(a.getString(R.string.files_error, "No pin $cid on this account."), status(a))
    }
}
