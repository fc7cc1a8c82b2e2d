// Stands in for the web's servers: one HTTPS (443) and one HTTP (80) listener on 203.0.113.7, routing by Host header to each stand-in's handler, and an ICANN web site.
package one.hns.browser.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object WebHost {
    const val ADDRESS = "203.0.113.7"
    /** The ICANN web site served here. */
    const val WEB = "www.example.com"

    /** Host name -> handler. JVM-wide (system properties), so the listeners serve every Robolectric sandbox. */
    @Suppress("UNCHECKED_CAST")
    private val routes = System.getProperties().let { p ->
        synchronized(p) { p.getOrPut("stubs.routes") { ConcurrentHashMap<String, HttpHandler>() } } as MutableMap<String, HttpHandler>
    }

    /** Serve [host] (any port, http and https) with [handler]. */
    fun route(host: String, handler: HttpHandler) { routes[host.lowercase()] = handler }

    /** Host name (or "*") -> local port of a WebSocket server; JVM-wide like [routes]. */
    @Suppress("UNCHECKED_CAST")
    private val sockets = System.getProperties().let { p ->
        synchronized(p) { p.getOrPut("stubs.sockets") { ConcurrentHashMap<String, Int>() } } as MutableMap<String, Int>
    }

    /** WebSocket upgrades for [host] (or "*" for any) on 443 go to the plain WebSocket server on 127.0.0.1:[port]. */
    fun socket(host: String, port: Int) { sockets[host.lowercase()] = port }

    /** The names /etc/hosts gives this address (the netns wrapper writes them); the certificate covers them. */
    fun names(address: String = ADDRESS): List<String> =
        runCatching { File("/etc/hosts").readLines() }.getOrDefault(emptyList())
            .map { it.substringBefore('#').trim().split(Regex("\\s+")) }
            .filter { it.first() == address }.flatMap { it.drop(1) }.ifEmpty { listOf(WEB) }

    /** Starts the listeners once per JVM and (re)registers this site. */
    fun start() {
        route(WEB, HttpHandler(::site))
        val p = System.getProperties()
        synchronized(p) {
            if (p.getProperty("stubs.webhost") != null) return
            val dispatch = HttpHandler { ex ->
                val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
                try { routes[host]?.handle(ex) ?: send(ex, 404, "text/plain", "no stand-in for $host") }
                catch (e: Exception) { runCatching { send(ex, 500, "text/plain", e.toString()) } } finally { ex.close() }
            }
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "web-host").apply { isDaemon = true } }
            // The certificate also covers the public hosts of every name the registry issues.
            val context = TestCa.serverContext(names() + "*.wildroot.io" + Registry.TLDS.map { "*.$it.hns.one" })
            val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 50).apply {
                httpsConfigurator = HttpsConfigurator(context)
                createContext("/", dispatch); executor = pool; start()
            }
            // 443 is a router in front of it (the JDK's HttpsServer cannot hand over a WebSocket upgrade): it ends TLS,
            // sends a WebSocket upgrade on to its registered server and anything else, in TLS again, to the HttpsServer.
            val tls = context.serverSocketFactory.createServerSocket(443, 50, InetAddress.getByName(ADDRESS))
            Thread({ while (true) tls.accept().let { s -> pool.execute { runCatching { forward(s, https.address.port) } } } }, "web-host-tls").apply { isDaemon = true; start() }
            HttpServer.create(InetSocketAddress(ADDRESS, 80), 50).apply { createContext("/", dispatch); executor = pool; start() }
            p.setProperty("stubs.webhost", "$ADDRESS:443,80")
        }
    }

    /** Reads the request head, picks the backend (an Upgrade: websocket goes to [sockets]) and pipes both ways. */
    private fun forward(client: Socket, https: Int): Unit = client.use {
        val input = client.getInputStream()
        val head = ByteArrayOutputStream()
        while (!head.toString(Charsets.ISO_8859_1).endsWith("\r\n\r\n")) input.read().let { if (it < 0) return; head.write(it) }
        val text = head.toString(Charsets.ISO_8859_1)
        val host = Regex("(?im)^host:\\s*([^:\\r]+)").find(text)?.groupValues?.get(1)?.lowercase()
        val ws = if (Regex("(?im)^upgrade:\\s*websocket").containsMatchIn(text)) sockets[host] ?: sockets["*"] else null
        (if (ws != null) Socket("127.0.0.1", ws) else inner.socketFactory.createSocket("127.0.0.1", https)).use { back ->
            client.tcpNoDelay = true; back.tcpNoDelay = true
            back.getOutputStream().write(head.toByteArray())
            Thread { runCatching { input.copyTo(back.getOutputStream()) }; runCatching { back.close() } }.apply { isDaemon = true; start() }
            runCatching { back.getInputStream().copyTo(client.getOutputStream()) }
        }
    }

    /** The router's client side towards the HttpsServer: it trusts the test CA. */
    private val inner by lazy { SSLContext.getInstance("TLS").apply { init(null, TrustManagerFactory.getInstance("PKIX").apply {
        init(KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("ca", TestCa.certificate) }) }.trustManagers, null) } }

    fun send(ex: HttpExchange, code: Int, type: String, body: String, headers: Map<String, String> = emptyMap()) {
        val bytes = body.toByteArray()
        headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, if (ex.requestMethod == "HEAD") -1 else bytes.size.toLong())
        if (ex.requestMethod != "HEAD") ex.responseBody.use { it.write(bytes) }
    }

    /** The ICANN web site: a home page linking to a second page, which links to a download. */
    private fun site(ex: HttpExchange) = when (ex.requestURI.path) {
        "/" -> send(ex, 200, "text/html", page("Example Web Host",
            "<h1>Example Web Host</h1><p>This page is served by the stand-in web host.</p><p><a href=\"/about\">About this site</a></p>"))
        "/about" -> send(ex, 200, "text/html", page("About - Example Web Host",
            "<h1>About</h1><p>A second page, for links and history.</p><p><a href=\"/\">Home</a> <a href=\"/files/notes.txt\">Notes</a></p>"))
        "/files/notes.txt" -> send(ex, 200, "text/plain", "Notes kept by the stand-in web host.\n",
            mapOf("Content-Disposition" to "attachment; filename=\"notes.txt\""))
        else -> send(ex, 404, "text/html", page("Not Found", "<h1>Not Found</h1><p>${ex.requestURI.path}</p>"))
    }

    fun page(title: String, body: String) =
        "<!doctype html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body>$body</body></html>"
}
