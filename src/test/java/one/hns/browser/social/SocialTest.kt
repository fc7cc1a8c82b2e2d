package one.hns.browser.social

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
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
import one.hns.browser.core.identity.ClaimReceipt
import one.hns.browser.core.identity.IdentityStore
import one.hns.browser.core.identity.IdentityStore.KeyPair
import one.hns.browser.core.social.NostrSigner
import one.hns.browser.stubs.Relays
import one.hns.browser.stubs.ShadowWebView
import one.hns.browser.stubs.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.security.SecureRandom

@RunWith(RobolectricTestRunner::class)
class SocialTest {
    @Before fun up() = StandIns.start()
    companion object { @JvmStatic @org.junit.BeforeClass fun ca() = StandIns.start() }

    private fun keys() = ByteArray(32).also(SecureRandom()::nextBytes).let { KeyPair(ClaimFlow.hex(it), ClaimFlow.hex(Secp256k1.pubkeyXOnly(it))) }

    /** A claimed name with a nostr key, made the main one. */
    private fun claimed(name: String): IdentityStore.Identity {
        val k = keys()
        val now = System.currentTimeMillis() / 1000
        val receipt = ClaimReceipt.sign(name, 1, ClaimFlow.hex(k.secretKey), now).let { (at, sig) -> IdentityStore.Receipt(at, sig) }
        val id = IdentityStore.Identity(name, k.secretKey, k.publicKey, receipt = receipt, keys = mapOf("nostr" to keys()), claimedAt = now)
        Wildroot.identities.put(id); Wildroot.identities.setMain(name)
        return id
    }

    /** Idles the main looper until [done] holds (at most [seconds]). */
    private fun until(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
    }

    private fun card(a: SocialActivity, i: Int) = a.findViewById<ViewGroup>(R.id.social_cards).getChildAt(i)
    private fun status(a: SocialActivity, i: Int) = card(a, i).findViewById<TextView>(R.id.social_status).text.toString()

    @Test fun nostrProfileAndRelayListArePublishedOncePerName() {
        val id = claimed("relaytest.wildroot")
        val pub = id.keys.getValue("nostr").publicKey
        val mine = { Relays.events("relay.damus.io").filter { it.getString("pubkey") == pub } }
        Robolectric.buildActivity(SocialActivity::class.java).setup()
        until { mine().size == 2 }
        val (profile, relays) = mine().sortedBy { it.getInt("kind") }
        assertEquals(0, profile.getInt("kind"))
        assertEquals("_@relaytest.wildroot.io", JSONObject(profile.getString("content")).getString("nip05"))
        assertEquals(10002, relays.getInt("kind"))
        assertEquals(NostrSigner.relaysFor(id), (0 until relays.getJSONArray("tags").length()).map { relays.getJSONArray("tags").getJSONArray(it).getString(1) })
        for (r in listOf("relaytest.wildroot.io", "nos.lol", "relay.primal.net", "relay.nostr.band", "social.relay-host.example"))
            assertEquals(r, 2, Relays.events(r).count { it.getString("pubkey") == pub })
        // Connecting again publishes nothing new.
        var calls = 0
        Wildroot.socialConnector.connect("nostr") { calls++ }
        until { calls == 2 }
        assertEquals(listOf(profile.getString("id"), relays.getString("id")), mine().sortedBy { it.getInt("kind") }.map { it.getString("id") })
    }

    @Test fun openNostrShowsItsTabAndTheSignerAnswersThePage() {
        val id = claimed("signer.wildroot")
        val social = Robolectric.buildActivity(SocialActivity::class.java).setup().get()
        until { card(social, 2).findViewById<Button>(R.id.social_open).isEnabled }
        card(social, 2).findViewById<Button>(R.id.social_open).performClick()
        val intent = shadowOf(social).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val wv = { main.findViewById<ViewGroup>(R.id.web_container).getChildAt(0) as WebView }
        until { !Shadow.extract<ShadowWebView>(wv()).loading && wv().url != null }
        assertEquals("wildroot://nostr", main.findViewById<EditText>(R.id.url_input).text.toString())
        assertTrue(Shadow.extract<ShadowWebView>(wv()).pageText.contains("Nostr app for your name"))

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
            handler.invoke(Wildroot.appTabs, wv(), WebMessageCompat(JSONObject().put("id", n).put("op", op).put("args", args).toString()),
                Uri.parse("https://nostr.wildroot.internal"), true, port)
            until { replies.size > n }
            return replies[n].also { assertEquals(n, it.getInt("id")); assertTrue(it.toString(), it.getBoolean("ok")) }.get("value")
        }
        val pub = id.keys.getValue("nostr").publicKey
        assertEquals(pub, call("getPublicKey"))
        assertEquals(NostrSigner.relaysFor(id).toSet(), (call("getRelays") as JSONObject).keys().asSequence().toSet())
        val signed = call("signEvent", JSONObject().put("event", JSONObject().put("kind", 1).put("content", "gm").put("tags", org.json.JSONArray()))) as JSONObject
        assertEquals(pub, signed.getString("pubkey"))
        assertTrue(NostrSigner.verify(signed))
        val peer = keys()
        val peerId = IdentityStore.Identity("peer.wildroot", peer.secretKey, peer.publicKey, keys = mapOf("nostr" to peer))
        for (nip in listOf("nip04", "nip44")) {
            val ct = call("$nip.encrypt", JSONObject().put("pubkey", peer.publicKey).put("plaintext", "hi $nip")) as String
            assertEquals("hi $nip", call("$nip.decrypt", JSONObject().put("pubkey", peer.publicKey).put("ciphertext", ct)))
            // The peer reads it with its own key.
            assertEquals("hi $nip", if (nip == "nip04") NostrSigner.nip04Decrypt(peerId, pub, ct) else NostrSigner.nip44Decrypt(peerId, pub, ct))
        }
    }
}
