package one.hns.browser.social

import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import one.hns.browser.MainActivity
import one.hns.browser.R
import one.hns.browser.Wildroot
import one.hns.browser.core.crypto.Secp256k1
import one.hns.browser.core.identity.ClaimFlow
import one.hns.browser.core.identity.CredentialSync
import one.hns.browser.core.identity.HttpTransport
import one.hns.browser.core.identity.IdentityStore
import one.hns.browser.core.identity.RegistryClient
import one.hns.browser.core.social.NostrSigner
import one.hns.browser.core.social.RelayPublisher
import one.hns.browser.core.social.Sessions
import one.hns.browser.core.social.SocialOps
import one.hns.browser.core.social.SocialSurface
import one.hns.browser.stubs.Mastodon
import one.hns.browser.stubs.Pds
import one.hns.browser.stubs.Registry
import one.hns.browser.stubs.Relays
import one.hns.browser.stubs.ShadowWebView
import one.hns.browser.stubs.StandIns
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.io.File
import java.security.SecureRandom
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SocialTest {
    @Before fun clean() {
        StandIns.start()
        Registry.mode = ""
        // The connects a previous test started end first; then no name and no session is left.
        val connecting = SocialConnector::class.java.getDeclaredField("connecting").apply { isAccessible = true }
        until { (connecting.get(Wildroot.socialConnector) as Set<*>).isEmpty() }
        Wildroot.identities.identities().forEach { Wildroot.identities.remove(it.name) }
        Sessions.bsky = null; Sessions.fedi = null
    }

    @After fun up() { Registry.mode = "" }

    @Test fun eachCardShowsItsStatus() {
        var social = launch()
        assertEquals(List(3) { "Claim a name first to use this." }, (0..2).map { status(social, it) })
        assertFalse(button(social, 0).isEnabled)
        // The operator has not made the accounts yet: each waits, counting the seconds since the claim.
        Registry.mode = "behind"
        claim("rowan")
        social = launch()
        until { status(social, 0).matches(Regex("Making your Bluesky account… \\d+ s \\(usually about 20 s\\)")) &&
            status(social, 1).startsWith("Making your Mastodon account…") }
        assertTrue(card(social, 0).findViewById<android.view.View>(R.id.social_progress).isShown)
        assertEquals("Ready as rowan.wildroot", status(social, 2))
        // The registry unreachable: the card says so and offers to try again.
        Registry.mode = "down"
        button(social, 0).performClick()
        until { status(social, 0).startsWith("Could not reach the server: ") }
        assertEquals("Try again", button(social, 0).text.toString())
        // A Fediverse deposit in the older form (a token, no instance) is stale.
        Registry.names["rowan.wildroot"] = JSONObject(Registry.names["rowan.wildroot"]!!).apply {
            getJSONObject("accounts").put("fediverse", JSONObject().put("handle", "@rowan_wildroot@home.example").put("token", "old")) }.toString()
        Registry.mode = ""
        button(social, 1).performClick()
        until { status(social, 1) == "Reconnecting…" }
        assertFalse(button(social, 1).isEnabled)
        button(social, 0).performClick()
        until { status(social, 0) == "Signed in as rowan.wildroot.io" }
    }

    @Test fun blueskyConnectsForTheMainNameAndKeepsItsSession() {
        claim("spruce")
        val social = launch()
        until { status(social, 0) == "Signed in as spruce.wildroot.io" }
        // The registry holds the binding, and the PDS account took the name as its handle.
        val did = JSONObject(Registry.names["spruce.wildroot"]!!).getString("did")
        val account = Pds.account(did)!!
        assertEquals("spruce.wildroot.io", account["handle"])
        assertEquals("spruce.wildroot", JSONObject(account["record app.bsky.actor.profile/self"]!!).getString("displayName"))
        restart()
        assertEquals(listOf("spruce.wildroot.io", did), Sessions.bsky!!.let { listOf(it.handle, it.did) })
        val main = open(social, 0)
        assertEquals("wildroot://bluesky", main.findViewById<EditText>(R.id.url_input).text.toString())
        assertTrue(page(main).pageText.contains("The Bluesky app for your name"))
    }

    @Test fun mastodonConnectsFromItsDepositAndKeepsItsSession() {
        claim("willow")
        val social = launch()
        until { status(social, 1) == "Signed in as @willow_wildroot@home.example" }
        val token = JSONObject(Registry.names["willow.wildroot"]!!).getJSONObject("accounts").getJSONObject("fediverse").getString("token")
        restart()
        assertEquals(listOf("home.example", token, "willow_wildroot"), Sessions.fedi!!.let { listOf(it.instanceURL, it.accessToken, it.info.getString("acct")) })
        assertEquals("wildroot://mastodon", open(social, 1).findViewById<EditText>(R.id.url_input).text.toString())
    }

    @Test fun aRevokedMastodonTokenIsReplacedFromTheDepositOnce() {
        claim("juniper")
        val social = launch()
        until { status(social, 1) == "Signed in as @juniper_wildroot@home.example" }
        // The token is revoked at the instance and the operator deposits a new one.
        val rec = JSONObject(Registry.names["juniper.wildroot"]!!)
        Mastodon.revoke(rec.getJSONObject("accounts").getJSONObject("fediverse").getString("token"))
        val fresh = Mastodon.token("home.example", "juniper_wildroot")
        Registry.names["juniper.wildroot"] = rec.apply { getJSONObject("accounts").getJSONObject("fediverse").put("token", fresh) }.toString()
        button(social, 1).performClick()
        until { Sessions.fedi?.accessToken == fresh }
    }

    @Test fun openNostrShowsItsTabAndTheSignerAnswersThePage() {
        val id = claim("alder")
        val social = launch()
        until { button(social, 2).isEnabled }
        val main = open(social, 2)
        assertEquals("wildroot://nostr", main.findViewById<EditText>(R.id.url_input).text.toString())
        assertTrue(page(main).pageText.contains("The Nostr app for your name"))

        // The page's window.nostr posts {id, op, args} to the __wildrootNostr port; the answers come back on it.
        val replies = ArrayList<JSONObject>()
        val port = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) { replies += JSONObject(message) }
            override fun postMessage(arrayBuffer: ByteArray) {}
        }
        val handler = AppTabs::class.java.getDeclaredMethod("onNostrMessage", WebView::class.java, WebMessageCompat::class.java,
            Uri::class.java, Boolean::class.java, JavaScriptReplyProxy::class.java).apply { isAccessible = true }
        fun call(op: String, args: JSONObject = JSONObject()): Any? {
            val n = replies.size
            handler.invoke(Wildroot.appTabs, webView(main), WebMessageCompat(JSONObject().put("id", n).put("op", op).put("args", args).toString()),
                Uri.parse("https://nostr.wildroot.internal"), true, port)
            until { replies.size > n }
            return replies[n].also { assertEquals(n, it.getInt("id")); assertTrue(it.toString(), it.getBoolean("ok")) }.get("value")
        }
        val pub = id.keys.getValue("nostr").publicKey
        assertEquals(pub, call("getPublicKey"))
        assertEquals(NostrSigner.relaysFor(id).toSet(), (call("getRelays") as JSONObject).keys().asSequence().toSet())
        val signed = call("signEvent", JSONObject().put("event", JSONObject().put("kind", 1).put("content", "gm").put("tags", JSONArray()))) as JSONObject
        assertEquals(pub, signed.getString("pubkey"))
        assertTrue(NostrSigner.verify(signed))
        val peer = ByteArray(32).also(SecureRandom()::nextBytes)
            .let { IdentityStore.KeyPair(ClaimFlow.hex(it), ClaimFlow.hex(Secp256k1.pubkeyXOnly(it))) }
        val peerId = IdentityStore.Identity("peer.wildroot", peer.secretKey, peer.publicKey, keys = mapOf("nostr" to peer))
        for (nip in listOf("nip04", "nip44")) {
            val ct = call("$nip.encrypt", JSONObject().put("pubkey", peer.publicKey).put("plaintext", "hi $nip")) as String
            assertEquals("hi $nip", call("$nip.decrypt", JSONObject().put("pubkey", peer.publicKey).put("ciphertext", ct)))
            // The peer reads it with its own key.
            assertEquals("hi $nip", if (nip == "nip04") NostrSigner.nip04Decrypt(peerId, pub, ct) else NostrSigner.nip44Decrypt(peerId, pub, ct))
        }
    }

    @Test fun theScheduleChecksAPendingDepositAgainUntilReady() {
        Registry.mode = "behind"
        claim("poplar")
        until { Wildroot.identities.get("poplar.wildroot")?.credentials?.get("bluesky")?.status == "pending" }
        Registry.mode = ""
        until(20) { Sessions.bsky?.handle == "poplar.wildroot.io" && Sessions.fedi?.instanceURL == "home.example" }
    }

    // ── helpers ──

    /** Claims [label].wildroot as the claim screen does, which then tells the social side. */
    private fun claim(label: String): IdentityStore.Identity =
        (ClaimFlow(Wildroot.identities, Wildroot.registry).claim(label, "wildroot") as ClaimFlow.Outcome.Claimed).identity
            .also { Wildroot.socialCore.onClaimed() }

    /** A restarted app: the store read again from its file, its sessions restored with every network call refused. */
    private fun restart() {
        val file = IdentityStore::class.java.getDeclaredField("file").apply { isAccessible = true }.get(Wildroot.identities) as File
        val store = IdentityStore(file, IdentityStore.PlainSealer)
        val offline = HttpTransport { _, url, _, _ -> throw AssertionError("network call to $url") }
        Sessions.bsky = null; Sessions.fedi = null
        SocialOps.install(SocialSurface(store), store, CredentialSync(store, RegistryClient(transport = offline)), offline, offline,
            object : RelayPublisher.WebSocketFactory { override fun connect(url: String, listener: RelayPublisher.Listener) = throw AssertionError(url) })
            .restore(store.main()!!)
    }

    private fun launch() = Robolectric.buildActivity(SocialActivity::class.java).setup().get()

    /** Presses Open on card [i] and starts what it asks for, as the system does. */
    private fun open(social: SocialActivity, i: Int): MainActivity {
        button(social, i).performClick()
        until { shadowOf(social).peekNextStartedActivity() != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(social).nextStartedActivity).setup().get()
        until { webView(main)?.url != null && !page(main).loading }
        return main
    }

    private fun webView(main: MainActivity) = main.findViewById<ViewGroup>(R.id.web_container).getChildAt(0) as WebView?
    private fun page(main: MainActivity) = Shadow.extract<ShadowWebView>(webView(main))
    private fun card(a: SocialActivity, i: Int) = a.findViewById<ViewGroup>(R.id.social_cards).getChildAt(i)
    private fun button(a: SocialActivity, i: Int) = card(a, i).findViewById<Button>(R.id.social_open)
    private fun status(a: SocialActivity, i: Int) = card(a, i).findViewById<TextView>(R.id.social_status).text.toString()

    /** Runs the main looper until [done] holds (at most [seconds]). */
    private fun until(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20)
        }
    }
}
