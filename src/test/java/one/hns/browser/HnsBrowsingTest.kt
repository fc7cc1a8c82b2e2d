/*
 * Drives MainActivity under Robolectric the way a user would. Each test types an address into the
 * bar, presses Go, and polls the main looper until the page shows the expected text, then checks
 * the tab's trust level, the WebView URL, the bar text and the trust sheet. launch starts StandIns
 * and writes the odoh.enabled setting before the activity is built, so a test that needs ODoH off
 * calls it first. The tab manager and the relays are private to the activity and are read by
 * reflection.
 */
package one.hns.browser

import android.net.Uri
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import one.hns.browser.net.HttpRelay
import one.hns.browser.net.WsRelay
import one.hns.browser.stubs.ShadowWebView
import one.hns.browser.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Browsing Handshake names and content addresses, typed into the address bar, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class HnsBrowsingTest {
    /**
     * Reused as the IPFS content address in the typed-address test, both in the address typed and
     * in the expected gateway URL.
     */
    private val docs = "bafybeigqvlopzecu5d67zgfkwkvatjj3hgfrshq7gouezerptdb3mn2pdq"
    private lateinit var activity: MainActivity

    private fun launch(odoh: Boolean = true) {
        StandIns.start()
        // commit() writes synchronously, so the setting is in place before setup() builds the
        // activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("odoh.enabled", odoh).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * tabManager is a private field of MainActivity, read by reflection; the !! assumes a tab is
     * active once the activity is set up.
     */
    private val tab get() = (MainActivity::class.java.getDeclaredField("tabManager").apply { isAccessible = true }.get(activity) as TabManager).activeTab!!
    private val web get() = Shadow.extract<ShadowWebView>(tab.webView)
    private val bar get() = activity.findViewById<EditText>(R.id.url_input)
    private val level get() = tab.trust.level
    private val url get() = tab.webView!!.url

    /** Types [address], presses Go, and waits until the page shows [text]. */
    private fun go(address: String, text: String) {
        // A test that calls go without calling launch first runs with ODoH on.
        if (!::activity.isInitialized) launch()
        bar.requestFocus(); bar.setText(address); bar.onEditorAction(EditorInfo.IME_ACTION_GO)
        // Checks run until a 30-second deadline, and each round idles the main looper so that
        // posted UI work runs.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // Matching text is not enough: loading must have finished and the trust level must
            // have left RESOLVING, so the assertions that follow see the settled state.
            if (!web.loading && web.pageText.contains(text) && level != TrustLevel.RESOLVING) return
            // On timeout, the failure message names the address, the current URL and the page
            // text.
            check(System.currentTimeMillis() < end) { "$address: no \"$text\" in ${url}: ${web.pageText}" }
            Thread.sleep(50)
        }
    }

    /** Taps the trust icon: the sheet's title, body and trust path. */
    private fun sheet(): List<String> {
        // The click opens a dialog, and idling the looper lets it show before
        // ShadowDialog.getLatestDialog reads it.
        activity.findViewById<android.view.View>(R.id.trust_icon).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val v = ShadowDialog.getLatestDialog().window!!.decorView
        return listOf(R.id.sheet_title, R.id.sheet_body, R.id.sheet_detail).map { v.findViewById<TextView>(it).text.toString() }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> relay(name: String) = (MainActivity::class.java.getDeclaredField("$name\$delegate").apply { isAccessible = true }.get(activity) as Lazy<T>).value

    @Test fun aNameWithTlsaOpensPinnedThroughOdoh() {
        go("hns://pinned/", "Pinned by TLSA")
        assertEquals(TrustLevel.DOH_TLSA, level)
        // The bar keeps the hns form even though the WebView loads a different URL.
        assertEquals("hns://pinned/", bar.text.toString())
        assertEquals("Pinned Site", tab.title)
        val (title, body, path) = sheet()
        assertEquals(activity.getString(R.string.trust_doh_tlsa), title)
        assertEquals(activity.getString(R.string.trust_sheet_tlsa_body), body)
        assertTrue(path, path.contains("Name resolved obliviously (ODoH)\n   — relay odoh-relay.numa.rs carried it; only odoh.resolver.example saw the query"))
        assertTrue(path, path.contains("✓ Certificate matches the site's TLSA pin (DANE-EE) — enforced"))
    }

    @Test fun withOdohOffACaSiteWithoutTlsaResolvesOverPlainDoh() {
        launch(odoh = false)
        go("hns://www.casigned/", "CA signed")
        assertEquals(TrustLevel.DOH, level)
        val (title, body, path) = sheet()
        assertEquals(activity.getString(R.string.trust_doh), title)
        assertEquals(activity.getString(R.string.trust_sheet_doh_body), body)
        assertTrue(path, path.contains("• Name resolved via DoH\n   — doh.browser.example"))
        assertTrue(path, path.contains("TLS certificate vouched for by a certificate authority"))
    }

    @Test fun aSiteThatSpeaksOnlyHttpIsInsecure() {
        go("hns://plaintext/", "Plain old web")
        assertEquals(TrustLevel.INSECURE, level)
        // The WebView loads plain http while the bar still shows the hns address; index 2 of
        // sheet() is the trust path.
        assertEquals("http://plaintext/", url)
        assertEquals("hns://plaintext/", bar.text.toString())
        assertTrue(sheet()[2].startsWith("Not protected"))
    }

    @Test fun bareAndNumericNamesOpenAsTheirHnsForm() {
        go("pinned", "Pinned by TLSA")
        assertEquals("hns://pinned/", bar.text.toString())
        go("hns://shop.42/", "A name under a numeric TLD")
        // A name under a numeric TLD loads at the .invalid host, the same form WsRelay accepts as
        // an Origin.
        assertEquals("https://shop.42.invalid/", url)
        assertEquals("hns://shop.42/", bar.text.toString())
        assertEquals(TrustLevel.DOH, level)
    }

    @Test fun contentPointersOpenThroughGatewaysUnderTheName() {
        for ((name, text, gateway) in listOf(Triple("ipfsdocs", "Handshake Docs", "content-gateway.example"),
            Triple("dlink", "DNSLink Wiki", "content-gateway.example"), Triple("ipnsblog", "IPNS Blog", "content-gateway.example"),
            Triple("archive", "Arweave Archive", "arweave.net"))) {
            go("hns://$name/", text)
            assertEquals("hns://$name/", bar.text.toString())
            assertEquals(gateway, Uri.parse(url).host)
            assertEquals(TrustLevel.DOH, level)
        }
        // The sheet reflects the last name the loop visited, archive.
        assertTrue(sheet()[2].contains("Content served by gateway arweave.net for YU7X8_yluZoHxApqkIPpo39WpcjivbaA0ac4KG5UIkA"))
    }

    @Test fun typedContentAddressesOpenThroughGateways() {
        go("ipfs://$docs/guide.html", "A name points at content")
        assertEquals("https://content-gateway.example/ipfs/$docs/guide.html", url)
        assertEquals("ipfs://$docs/guide.html", bar.text.toString())
        assertEquals(TrustLevel.GATEWAY, level)
        go("ipns://k51qzi5uqu5dkcxlxgaugmzu7jmqyfw2rdmfgtmtyk3ktaiwutb0i8hg4miif3", "IPNS Blog")
        go("ar://YU7X8_yluZoHxApqkIPpo39WpcjivbaA0ac4KG5UIkA", "Arweave Archive")
        // Only the final URL is asserted: after an invalid address, the WebView ends on
        // about:blank.
        go("ipfs://bafyNotACid/", "Invalid IPFS address")
        go("ar://too-short", "Invalid Arweave address")
        assertEquals("about:blank", url)
    }

    @Test fun namesThatCannotBeOpenedShowWhy() {
        go("hns://nobody/", "Unregistered name")
        go("hns://conflict/", "Two content pointers disagree")
        go("hns://torrent/", "BitTorrent is not supported yet")
        go("hns://router/", "Blocked address")
        go("hns://lame/", "Name unreachable")
        go("example.onion", "Tor onion services is not supported yet")
        assertEquals("about:blank", url)
    }

    @Test fun aNameUnderAnOptimismTldResolvesThroughTheRegistry() {
        go("hns://web.chain/", "Records on Optimism")
        assertEquals(TrustLevel.DOH_TLSA, level)
        assertTrue(sheet()[2].contains("Name records read from Optimism registry 0x5fbdb2315678afecb367f032d93f642f64180aa3 via mainnet.optimism.io"))
    }

    @Test fun aTlsaPinThatMatchesNothingFailsClosed() {
        go("hns://badpin/", "Refusing to fall back to cleartext")
        // When the pin fails, the URL stays at https and the page refuses to fall back to
        // cleartext.
        assertEquals("https://badpin/", url)
    }

    @Test fun aPageReachesItsOwnHostThroughTheRelays() {
        go("hns://pinned/", "Pinned by TLSA")
        val http = OkHttpClient()
        val replies = LinkedBlockingQueue<String>()
        // rewrite gives the loopback ws URL, and the Origin header has to match the host for
        // WsRelay to accept the connection.
        val ws = http.newWebSocket(Request.Builder().url(relay<WsRelay>("wsRelay").rewrite("pinned", "/ws")).header("Origin", "https://pinned").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { replies += text }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) { replies += "failed: $t" }
            })
        ws.send("hello")
        assertEquals("echo: hello", replies.poll(20, TimeUnit.SECONDS))
        ws.close(1000, null)
        fun post(origin: String) = http.newCall(Request.Builder().url(relay<HttpRelay>("httpRelay").rewrite("pinned", "/guestbook"))
            .header("Origin", origin).post("signed by a page".toRequestBody("text/plain".toMediaType())).build()).execute().use { it.code to it.body!!.string() }
        // A POST whose Origin is a different host gets 403 from HttpRelay; the matching Origin
        // gets 201.
        assertEquals(403, post("https://elsewhere").first)
        val (code, text) = post("https://pinned")
        assertEquals(201, code)
        assertTrue(text, text.startsWith("signed: "))
    }
}
