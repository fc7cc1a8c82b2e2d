/*
 * Checks how UrlClassifier turns typed input into a Route, with com, org and net as the only ICANN
 * TLDs it is given. It also checks how numeric-TLD hosts map to and from a host WebView accepts.
 */
package one.hns.browser.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UrlClassifierTest {
    private val c = UrlClassifier(setOf("com", "org", "net"))
    private val cid = "bafybeifvwm7b2rn6dbnzgcheosbwgv2tj7qsm3mqwcojby7wesqm3b63di"
    private val txid = "q1tiCBsdMF540Nqtss0jRws_rrZa9zcGJ3mLchnqIGE"

    @Test
    fun webPagesAndSearchText() {
        assertEquals(Route.Load("https://example.com/a?q=1"), c.classify("  Example.COM/a?q=1 "))
        assertEquals(Route.Load("http://example.org:8080/"), c.classify("http://example.org:8080"))
        // Private pseudo-TLDs never go to Handshake.
        assertEquals(Route.Load("http://printer.lan/"), c.classify("printer.lan"))
        assertEquals(Route.Search("how to cook rice"), c.classify("how to cook rice"))
        // An unknown scheme is searched, not loaded.
        assertEquals(Route.Search("foo://bar"), c.classify("foo://bar"))
    }

    @Test
    fun handshakeNames() {
        val hns = c.classify("hns://Welcome.NB/x?y")
        assertEquals(Route.Hns("welcome.nb", "/x?y"), hns)
        assertEquals("hns://welcome.nb/x?y", (hns as Route.Hns).url)
        assertEquals(Route.Hns("welcome", "/"), c.classify("hns:welcome"))
        // A bare name under a non-ICANN TLD is a Handshake name, not a search.
        assertEquals(Route.Hns("welcome", "/"), c.classify("welcome"))
        // A port stays part of the name.
        assertEquals(Route.Hns("shop.nb:8443", "/p"), c.classify("shop.nb:8443/p"))
        // localhost is never taken as a Handshake name, even under the hns scheme.
        assertEquals(Route.Search("localhost"), c.classify("hns://localhost"))
    }

    @Test
    fun numericTldsAndTheirWebViewHost() {
        assertEquals(Route.Hns("shop.123", "/"), c.classify("shop.123"))
        // The marked form `_123` is the same name.
        assertEquals(Route.Hns("shop.123", "/a"), c.classify("hns://shop._123/a"))
        // A lone number and an IPv4 literal are searched rather than resolved.
        assertEquals(Route.Search("123"), c.classify("123"))
        assertEquals(Route.Search("1.2.3.4"), c.classify("hns://1.2.3.4"))

        val mapped = c.toWebViewUrl("https://shop.123:8443/a?b#c")
        // For WebView, the numeric-TLD host gets .invalid appended, keeping port, path, query and
        // fragment, and fromWebViewHost strips it again.
        assertEquals("https://shop.123.invalid:8443/a?b#c", mapped)
        assertEquals("shop.123", c.fromWebViewHost("shop.123.invalid"))
        assertEquals("shop.123.invalid", c.toWebViewHost("shop.123"))
        assertTrue(c.isHnsHost("shop.123.invalid"))
        // An IPv4 literal and an ICANN host keep their URL.
        assertEquals("https://1.2.3.4/", c.toWebViewUrl("https://1.2.3.4/"))
        assertEquals("https://example.com/", c.toWebViewUrl("https://example.com/"))
    }

    @Test
    fun contentAddresses() {
        assertEquals(Route.Ipfs(cid, "/a/b", false, true), c.classify("ipfs://$cid/a/b"))
        assertEquals(Route.Ipfs(cid, "", false, true), c.classify(cid))
        assertEquals(Route.Ipfs("notacid", "", false, false), c.classify("ipfs://notacid"))
        assertEquals(Route.Ipfs("docs.ipfs.tech", "/x", true, true), c.classify("ipns://docs.ipfs.tech/x"))
        assertEquals(Route.Ipfs("a@b", "", true, false), c.classify("ipns://a@b"))
        // The flag is true for the 43-character txid and false for short.
        assertEquals(Route.Arweave(txid, "/index.html", true), c.classify("ar://$txid/index.html"))
        assertEquals(Route.Arweave("short", "", false), c.classify("ar://short"))
    }

    @Test
    fun blockedNamespaces() {
        fun ns(input: String) = (c.classify(input) as Route.Blocked).info.namespace
        // A bare host, an https URL and an hns URL under .onion all map to tor, and the gemini
        // scheme is matched in any case.
        assertEquals("tor", ns("duckduckgo.onion"))
        assertEquals(Route.Blocked(Namespaces.forHost("x.onion")!!, "https://x.onion/p"), c.classify("https://x.onion/p"))
        assertEquals("tor", ns("hns://x.onion"))
        assertEquals("bittorrent", ns("magnet:?xt=urn:btih:abc"))
        assertEquals("gemini", ns("GEMINI://example.org/"))
    }
}
