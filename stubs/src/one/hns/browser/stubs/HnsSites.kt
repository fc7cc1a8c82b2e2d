// Stands in for Handshake sites on 203.0.113.8: a DANE site (self-signed, TLSA 3 1 1) with a WebSocket and a POST endpoint, test-CA sites, and a plain-HTTP site.
package one.hns.browser.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.util.encoders.Hex
import org.java_websocket.WebSocket
import org.java_websocket.drafts.Draft
import org.java_websocket.exceptions.InvalidDataException
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshakeBuilder
import org.java_websocket.server.WebSocketServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import javax.net.ssl.ExtendedSSLSession
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509ExtendedKeyManager

object HnsSites {
    const val ADDRESS = "203.0.113.8"
    /** Served with one self-signed certificate; the zone pins it by TLSA for each but badpin, whose pin is of another key. */
    val DANE = listOf("pinned", "web.chain", "badpin")
    /** Served with a certificate from the test CA, and no TLSA. */
    val CA = listOf("www.casigned", "shop.42")
    /** Host -> title and body; plaintext has no TLS at all. */
    private val SITES = mapOf(
        "pinned" to ("Pinned Site" to "<h1>Pinned by TLSA</h1><p>A self-signed certificate that only its TLSA 3 1 1 record vouches for.</p>"),
        "web.chain" to ("Optimism Site" to "<h1>Records on Optimism</h1><p>This name's address and TLSA pin are read from its registry on Optimism.</p>"),
        "badpin" to ("Badly Pinned Site" to "<h1>Badly pinned</h1><p>The TLSA record names another key.</p>"),
        "www.casigned" to ("CA Signed Site" to "<h1>CA signed</h1><p>A certificate from a certificate authority, and no TLSA record.</p>"),
        "shop.42" to ("Shop 42" to "<h1>Shop 42</h1><p>A name under a numeric TLD.</p>"),
        "plaintext" to ("Plain Old Web" to "<h1>Plain old web</h1><p>Served over plain HTTP only.</p>"),
    )
    private val guestbook = CopyOnWriteArrayList<String>()
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "hns-sites").apply { isDaemon = true } }

    fun start() {
        val p = System.getProperties()
        synchronized(p) { if (p.getProperty("stubs.sites") != null) return; p.setProperty("stubs.sites", ADDRESS) }
        val dane = TestCa.keyPair()
        val daneCert = TestCa.sign(X500Name("CN=${DANE[0]}"), dane.public, dane.private, X500Name("CN=${DANE[0]}"), DANE)
        val pin = Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(daneCert.publicKey.encoded))
        DANE.minus("badpin").forEach { Zone.add("_443._tcp.$it", "TLSA", "3 1 1 $pin") }
        val caRoot = TestCa.certificate.let { p["stubs.ca"] as KeyStore.PrivateKeyEntry }
        val ca = TestCa.keyPair()
        val caCert = TestCa.sign(X500Name("CN=${CA[0]}"), ca.public, caRoot.privateKey, X500Name("CN=HNS Test CA"), CA)
        val keys: Map<String, Pair<PrivateKey, Array<X509Certificate>>> = DANE.associateWith { dane.private to arrayOf(daneCert) } +
            CA.associateWith { ca.private to arrayOf(caCert, TestCa.certificate) }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 50).apply { createContext("/", ::page); executor = pool; start() }
        val ws = Echo().apply { isReuseAddr = true; start(); ready.await() }
        val tls = SSLContext.getInstance("TLS").apply { init(arrayOf(BySni(keys)), null, null) }
        front(tls.serverSocketFactory.createServerSocket(443, 50, InetAddress.getByName(ADDRESS)), http.address.port, ws.port)
        front(ServerSocket(80, 50, InetAddress.getByName(ADDRESS)), http.address.port, ws.port)
    }

    /** Picks the certificate of the name the client asks for (SNI), the first DANE one when it names none (Android sends no SNI
     *  for a dotless name); a name with no certificate here gets no TLS. */
    private class BySni(val keys: Map<String, Pair<PrivateKey, Array<X509Certificate>>>) : X509ExtendedKeyManager() {
        private fun alias(type: String?, s: SSLSession?): String? {
            // Conscrypt (the TLS provider here, as on Android) tells the requested name only through its own session method.
            val sni = runCatching { ((s as ExtendedSSLSession).requestedServerNames.firstOrNull() as? SNIHostName)?.asciiName }
                .recoverCatching { s!!.javaClass.getMethod("getRequestedServerName").apply { isAccessible = true }.invoke(s) as String? }.getOrNull()
            // A client that names no server name is given the first DANE certificate. An unknown
            // name, or any key type but EC, gets no alias, so that TLS handshake fails.
            return (sni?.lowercase() ?: DANE[0]).takeIf { it in keys && type == "EC" }
        }
        override fun chooseServerAlias(type: String?, issuers: Array<Principal>?, socket: Socket?) = alias(type, (socket as? SSLSocket)?.handshakeSession)
        override fun chooseEngineServerAlias(type: String?, issuers: Array<Principal>?, engine: SSLEngine?) = alias(type, engine?.handshakeSession)
        override fun getCertificateChain(alias: String?) = keys[alias]?.second
        override fun getPrivateKey(alias: String?) = keys[alias]?.first
        override fun getServerAliases(type: String?, issuers: Array<Principal>?) = keys.keys.toTypedArray()
        override fun getClientAliases(type: String?, issuers: Array<Principal>?): Array<String>? = null
        override fun chooseClientAlias(type: Array<String>?, issuers: Array<Principal>?, socket: Socket?): String? = null
    }

    /** The sites' listener: reads a request head, then carries the connection to the WebSocket server (an upgrade) or the web server. */
    private fun front(server: ServerSocket, httpPort: Int, wsPort: Int) = pool.execute {
        while (true) {
            val s = server.accept()
            pool.execute { s.use { runCatching { carry(it, httpPort, wsPort) } } }
        }
    }

    private fun carry(s: Socket, httpPort: Int, wsPort: Int) {
        val input = s.getInputStream()
        val head = ByteArrayOutputStream()
        var last = 0
        while (last != 0x0d0a0d0a) { val b = input.read(); if (b < 0) return; head.write(b); last = (last shl 8) or b }
        val upgrade = Regex("(?im)^upgrade:\\s*websocket").containsMatchIn(head.toString(Charsets.ISO_8859_1))
        Socket("127.0.0.1", if (upgrade) wsPort else httpPort).use { back ->
            back.getOutputStream().write(head.toByteArray())
            pool.execute { runCatching { input.copyTo(back.getOutputStream()) }; runCatching { back.shutdownOutput() } }
            runCatching { back.getInputStream().copyTo(s.getOutputStream()) }
        }
    }

    /** The pages, by Host; pinned also keeps a guestbook that POST /guestbook signs. */
    private fun page(ex: HttpExchange) {
        val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
        val (title, body) = SITES[host] ?: return WebHost.send(ex, 421, "text/plain", "no site $host here")
        val book = if (host == "pinned") "<h2>Guestbook</h2>" + guestbook.joinToString("") { "<p>${it.replace("<", "&lt;")}</p>" } else ""
        when {
            host == "pinned" && ex.requestURI.path == "/guestbook" && ex.requestMethod == "POST" -> {
                // Only the first 1000 bytes of the body become the entry; the rest is left unread.
                guestbook += ex.requestBody.readNBytes(1000).decodeToString()
                WebHost.send(ex, 201, "text/plain", "signed: ${guestbook.size} entries")
            }
            ex.requestURI.path == "/" -> WebHost.send(ex, 200, "text/html", "<!doctype html><title>$title</title>$body$book")
            else -> WebHost.send(ex, 404, "text/html", "<!doctype html><title>Not Found</title><p>${ex.requestURI.path}</p>")
        }
    }

    /** pinned's WebSocket endpoint, /ws: echoes each message. */
    private class Echo : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
        val ready = CountDownLatch(1)
        override fun onWebsocketHandshakeReceivedAsServer(conn: WebSocket, draft: Draft, request: ClientHandshake): ServerHandshakeBuilder {
            // Any other path, or any Host but pinned, is refused during the upgrade handshake, so
            // pinned's /ws is the only WebSocket endpoint across all these sites.
            if (request.resourceDescriptor != "/ws" || request.getFieldValue("Host").substringBefore(':') != "pinned")
                throw InvalidDataException(CloseFrame.POLICY_VALIDATION, "no WebSocket endpoint here")
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request)
        }
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}
        override fun onMessage(conn: WebSocket, message: String) = conn.send("echo: $message")
        override fun onError(conn: WebSocket?, ex: Exception) {}
        override fun onStart() = ready.countDown()
    }
}
