/*
 * Tests how pages at AppHost that describe themselves with a manifest get installed, answered and
 * managed, with AppHost.release choosing the manifest version the host serves. setUp clears
 * earlier names, stores two claimed identities with signed receipts, makes the first the main
 * name, uninstalls the host's app and launches MainActivity. Tests open pages through the address
 * field and wait for dialogs by title. They call the bridge by reflection: send() invokes
 * HandshakeBridge.onMessage as a page message with id 7 and captures the reply, and call() waits
 * for it. Discovery outcomes that show no dialog are read from log lines tagged HnsApps.
 */
package one.hns.browser.apps

import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import one.hns.browser.MainActivity
import one.hns.browser.R
import one.hns.browser.TabManager
import one.hns.browser.Wildroot
import one.hns.browser.core.crypto.Hex
import one.hns.browser.core.crypto.Nip19
import one.hns.browser.core.crypto.Schnorr
import one.hns.browser.core.identity.ClaimFlow
import one.hns.browser.core.identity.ClaimReceipt
import one.hns.browser.core.identity.IdentityStore
import one.hns.browser.core.identity.NostrEvent
import one.hns.browser.stubs.AppHost
import one.hns.browser.stubs.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class AppsTest {
    /**
     * The app's origin with no path; send() uses it as the message's source origin by default.
     */
    private val page = "https://${AppHost.HOST}"
    private lateinit var act: MainActivity
    private lateinit var main: IdentityStore.Identity
    private lateinit var second: IdentityStore.Identity

    @Before fun setUp() {
        StandIns.start()
        // Release 2 carries the capability list most tests expect; the update test switches to 1
        // before installing.
        AppHost.release = 2
        // A claimed main name and a second claimed name, held on this phone (and no other test's names).
        Wildroot.identities.identities().forEach { Wildroot.identities.remove(it.name) }
        main = claimed("notetaker.hns", 1)
        second = claimed("scribe.one", 2)
        // Both names are stored and the first is made main, so prompts and grants name
        // notetaker.hns.
        Wildroot.identities.put(main); Wildroot.identities.put(second); Wildroot.identities.setMain(main.name)
        // Removing any earlier install makes loading the page ask again.
        Wildroot.apps.uninstall(AppHost.HOST)
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test fun loadingTheAppsPageOffersInstallAndInstallGrantsTheMainName() {
        open(page)
        val d = dialog("Sign in with your Handshake name")
        val text = message(d)
        assertTrue(text, text.contains("Example Notes wants to sign you in") && text.contains("prove you are notetaker.hns to app.example.org"))
        assertTrue(text, text.contains("read your main name"))
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Installing grants the main name alone.
        waitFor("installed") { Wildroot.apps.get(AppHost.HOST)?.grants == listOf(main.name) }
        assertEquals(listOf("names.list", "names.request", "names.primary", "identity", "identity.authenticate"),
            Wildroot.apps.get(AppHost.HOST)!!.capabilities)
    }

    @Test fun notNowLeavesItAndTheOriginIsNotAskedAgain() {
        open(page)
        val d = dialog("Sign in with your Handshake name")
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor("declined") { !d.isShowing }
        // The history count lets the wait below tell the second load apart from the first.
        val pages = webView().copyBackForwardList().size
        open("$page/")
        waitFor("page loaded again") { webView().copyBackForwardList().size > pages && !shadowWebView().loading }
        // Discovery runs one origin at a time: once another origin's pass is done, a second ask would be showing.
        open("https://${AppHost.COPY}")
        waitFor("next origin checked") { logged("https://${AppHost.COPY}: manifest at") }
        // Once the other origin's pass has run, no ask is showing, so the declined origin was not
        // asked again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNull(Wildroot.apps.get(AppHost.HOST))
    }

    @Test fun theBridgeAnswersEachMethodAndRefusesWhatTheManifestDoesNotAllow() {
        install()
        val v = call("version")
        // Every message send() posts carries id 7, and the reply echoes it.
        assertEquals(7, v.getInt("id"))
        assertEquals("0.1", v.getJSONObject("value").getString("standard"))
        assertTrue(v.toString(), v.getJSONObject("value").getJSONArray("capabilities").toString().contains("identity.authenticate"))
        assertEquals(main.name, call("names.primary").getJSONObject("value").getString("name"))

        // names.request shows the picker: main first, already granted; the user picks the second name.
        val reply = send("names.request")
        val picker = dialog("Example Notes asks which name to use")
        assertEquals("notetaker.hns  (main)  · already granted", picker.listView.adapter.getItem(0).toString())
        // Row 1 is scribe.one, the second name.
        shadowOf(picker.listView).performItemClick(1)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(second.name, await(reply).getJSONObject("value").getString("name"))
        val list = call("names.list").getJSONArray("value")
        assertEquals(listOf(main.name, second.name), (0 until list.length()).map { list.getJSONObject(it).getString("name") })

        // The main name carries its own social key, which its npub names.
        val social = ByteArray(32) { (9 + it).toByte() }
        // The main identity is replaced with a copy holding a nostr key pair derived from a fixed
        // 32-byte secret: the secret's hex and its public key.
        Wildroot.identities.put(main.copy(keys = mapOf("nostr" to IdentityStore.KeyPair(ClaimFlow.hex(social), NostrEvent.pubkeyHex(social)))))
        val me = call("identity").getJSONObject("value")
        assertEquals(main.name, me.getString("name")); assertTrue(me.getBoolean("claimed"))

        // auth.token: a NIP-98 header for the app's own origin, signed by the key the name's npub names.
        val token = call("auth.token", JSONObject().put("url", "$page/api/notes").put("method", "post").put("name", main.name))
            .getString("value")
        // The token is "Nostr " followed by the base64 of the signed event's JSON.
        val ev = JSONObject(String(Base64.getDecoder().decode(token.removePrefix("Nostr "))))
        // The event's pubkey must encode to the same npub that the identity reply gives.
        assertEquals(27235, ev.getInt("kind")); assertEquals(me.getString("npub"), Nip19.encodeNpub(Hex.decode(ev.getString("pubkey"))))
        val tags = ev.getJSONArray("tags")
        // The first two tags hold the URL and the upper-cased method: "post" goes in, "POST" comes
        // out.
        assertEquals(listOf("$page/api/notes", "POST"), listOf(tags.getJSONArray(0).getString(1), tags.getJSONArray(1).getString(1)))
        // The signature must check against the event id and its own pubkey.
        assertTrue(Schnorr.verify(Hex.decode(ev.getString("id")), Hex.decode(ev.getString("pubkey")), Hex.decode(ev.getString("sig"))))

        // Refused: another origin's URL, a name not granted, an op not offered, and a page that is not an installed app.
        assertEquals("OutOfScope", call("auth.token", JSONObject().put("url", "https://www.example.com/")).getString("code"))
        // scribe.one was granted by the picker above; revoking it makes its token request fail.
        Wildroot.apps.revoke(AppHost.HOST, second.name)
        assertEquals("NotGranted", call("auth.token", JSONObject().put("url", page).put("name", second.name)).getString("code"))
        // names.claim is not among the capabilities the manifest lists.
        assertEquals("OutOfScope", call("names.claim").getString("code"))
        // Another origin has no installed app, so even version is refused.
        assertEquals("NotGranted", call("version", origin = "https://www.example.com").getString("code"))

        // names.request is rate limited per app (30 a minute): a page asking in a loop is throttled.
        // (A token comes back every 2 s, so a call past 30 may be answered again; the throttle shows within 40.)
        val codes = (1..40).map { call("names.request", JSONObject().put("tld", "zz")).getString("code") }
        assertEquals("UserDeclined", codes.first()); assertTrue(codes.toString(), "RateLimited" in codes.takeLast(10))
    }

    @Test fun theAppsMenuListsGrantsAndCapabilitiesRevokesAndUninstalls() {
        install()
        val apps = appsDialog()
        // One row per app: name and host, then version and granted name, then allowed
        // capabilities.
        assertEquals("Example Notes (app.example.org)\n  v2 · acts as notetaker.hns\n" +
            "  may: names.list, names.request, names.primary, identity, identity.authenticate", apps.listView.adapter.getItem(0).toString())
        pick(apps, "Example Notes")
        pick(dialog("Example Notes"), "Revoke notetaker.hns")
        // Revoking keeps the app installed with an empty grant list, so its token requests are
        // refused.
        assertEquals(emptyList<String>(), Wildroot.apps.get(AppHost.HOST)!!.grants)
        assertEquals("NotGranted", call("auth.token", JSONObject().put("url", page)).getString("code"))
        pick(appsDialog(), "Example Notes")
        pick(dialog("Example Notes"), "Uninstall")
        assertNull(Wildroot.apps.get(AppHost.HOST))
        // After uninstalling, even version is refused.
        assertEquals("NotGranted", call("version").getString("code"))
    }

    @Test fun checkForUpdatesFetchesTheManifestAndAsksBeforeAddingCapabilities() {
        AppHost.release = 1
        install()
        // Release 1's install leaves identity refused until the update adds it.
        assertEquals("NotGranted", call("identity").getString("code"))
        // Let the page's own discovery pass finish on release 1 before release 2 is deployed.
        val settle = System.currentTimeMillis() + 2_000
        waitFor("settle") { System.currentTimeMillis() > settle }
        AppHost.release = 2
        pick(appsDialog(), "Example Notes")
        pick(dialog("Example Notes"), "Check for updates")
        val d = dialog("An app you use was updated")
        // The update dialog lists only the abilities release 2 adds.
        assertEquals("Example Notes now also asks to:\n\n• read your main name (public facts only)\n" +
            "• prove which of your names you choose to app.example.org", message(d))
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("updated") { Wildroot.apps.get(AppHost.HOST)!!.manifest.version == "2" }
        assertEquals(main.name, call("identity").getJSONObject("value").getString("name"))
    }

    @Test fun aManifestThatFailsValidationOrDoesNotListTheOriginInstallsNothing() {
        open("https://${AppHost.COPY}")
        // The COPY host's manifest is refused with no dialog, so the log line is the only sign to
        // wait on.
        waitFor("refused") { logged("https://${AppHost.COPY}: manifest at") }
        // Plain http on the same host, whose manifest does not list this origin.
        open("http://${AppHost.HOST}")
        waitFor("not listed") { logged("http://${AppHost.HOST}: manifest does not list this origin") }
        shadowOf(Looper.getMainLooper()).idle()
        // getLatestDialog may be null here; either no dialog or one that is not showing passes.
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)
        assertNull(Wildroot.apps.get(AppHost.HOST))
    }

    // ── helpers ──

    private fun claimed(name: String, seed: Int): IdentityStore.Identity {
        // A seed-based secret keeps the two identities distinct and the same on every run.
        val secret = ByteArray(32) { (seed + it).toByte() }
        // sign returns the receipt's two parts, destructured into at and sig for the stored
        // Receipt.
        val (at, sig) = ClaimReceipt.sign(name, 1, secret, 1_700_000_000L)
        return IdentityStore.Identity(name, ClaimFlow.hex(secret), NostrEvent.pubkeyHex(secret), receipt = IdentityStore.Receipt(at, sig))
    }

    /**
     * Idles without moving the clock, with 20 ms sleeps, for at most 10 s of real time.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting: $what" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    private fun open(url: String) {
        val input = act.findViewById<EditText>(R.id.url_input)
        input.setText(url); input.onEditorAction(EditorInfo.IME_ACTION_GO)
    }

    private fun install() {
        open(page)
        dialog("Sign in with your Handshake name").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("installed") { Wildroot.apps.get(AppHost.HOST) != null }
    }

    private fun dialog(title: String): AlertDialog {
        var d: AlertDialog? = null
        waitFor(title) {
            // Matches only an AlertDialog that is showing with exactly this title; because waitFor
            // keeps idling, a dialog shown after background work is still found.
            d = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf {
                it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString() == title
            }
            d != null
        }
        return d!!
    }

    private fun message(d: AlertDialog) = d.findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun pick(d: AlertDialog, label: String) {
        val a = d.listView.adapter
        // startsWith lets a label match a longer row, such as one carrying its version and grants;
        // first throws if nothing matches.
        shadowOf(d.listView).performItemClick((0 until a.count).first { a.getItem(it).toString().startsWith(label) })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun appsDialog(): AlertDialog {
        act.findViewById<android.view.View>(R.id.btn_menu).performClick()
        val menu: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // The item is looked up by id and handed straight to the popup's click listener, then the
        // dialog is awaited by the Apps title.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(9))
        return dialog(act.getString(R.string.apps_title))
    }

    /**
     * Matches by prefix, so a message may carry more detail after the text.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("HnsApps").any { it.msg.startsWith(text) }

    private fun webView(): WebView =
        (MainActivity::class.java.getDeclaredField("tabManager").apply { isAccessible = true }.get(act) as TabManager).activeTab!!.webView!!

    private fun shadowWebView() = org.robolectric.shadow.api.Shadow.extract<one.hns.browser.stubs.ShadowWebView>(webView())

    /** Posts {id, op, args} from [origin]'s main frame to the bridge's message listener, as the page's script does; returns the reply when it comes. */
    private fun send(op: String, args: JSONObject = JSONObject(), origin: String = page): () -> JSONObject? {
        var reply: String? = null
        // appBridge is a Kotlin lazy property, so its backing field is appBridge$delegate, and
        // reading value creates the bridge if it does not exist yet.
        val bridge = (MainActivity::class.java.getDeclaredField("appBridge\$delegate").apply { isAccessible = true }.get(act) as Lazy<*>).value
        // onMessage is found by name and invoked with the WebView, the message, the source origin,
        // true for the main frame, and a reply proxy that keeps the reply string.
        HandshakeBridge::class.java.declaredMethods.first { it.name == "onMessage" }.apply { isAccessible = true }.invoke(bridge, webView(),
            WebMessageCompat(JSONObject().put("id", 7).put("op", op).put("args", args).toString()), Uri.parse(origin), true,
            object : JavaScriptReplyProxy() {
                override fun postMessage(message: String) { reply = message }
                override fun postMessage(arrayBuffer: ByteArray) {}
            })
        // Returns a function instead of the reply, since the reply may arrive on a later pass of
        // the looper; it gives null until then.
        return { reply?.let(::JSONObject) }
    }

    /**
     * Waits until the reply has arrived, then parses and returns it.
     */
    private fun await(reply: () -> JSONObject?): JSONObject { waitFor("reply") { reply() != null }; return reply()!! }

    private fun call(op: String, args: JSONObject = JSONObject(), origin: String = page) = await(send(op, args, origin))
}
