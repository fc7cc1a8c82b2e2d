package one.hns.browser.net

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Local HTTP relay for DANE-pinned requests.
 *
 * A request to `http://127.0.0.1:<port>/<token>/<host>/<path>` is carried
 * out as `https://<host>/<path>` over the client [clientFor] returns for that
 * host, and the answer is streamed back with CORS headers for the page's
 * origin. [rewrite] builds such URLs.
 *
 * Only requests carrying the random [token] and an `Origin` accepted by
 * [originAllowed] are served. Only POST, PUT, PATCH and DELETE are relayed
 * (plus the CORS preflight); other methods get 405. `Cookie` and `Set-Cookie`
 * are dropped in both directions, and request bodies over [MAX_BODY] are
 * refused with 413.
 */
class HttpRelay(
    private val clientFor: (String) -> OkHttpClient,
    private val log: (String) -> Unit = { println(it) },
    private val upstreamUrl: (host: String, pathAndQuery: String) -> String = { h, pq -> "https://$h$pq" },
    // Default: the Origin must be this exact host over https.
    private val originAllowed: (origin: String, host: String) -> Boolean =
        { o, h -> o == "https://$h" },
) {
    // 24 random bytes encode to 32 URL-safe Base64 characters with no padding, so the token holds
    // no '/', '+' or '=' and stays a single path segment.
    val token: String = SecureRandom().let {
        val b = ByteArray(24)
        it.nextBytes(b)
        Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    }

    private val server = ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort

    private val pool = Executors.newCachedThreadPool { r ->
        Thread(r, "http-relay").apply { isDaemon = true }
    }
    private val closed = AtomicBoolean(false)

    fun rewrite(host: String, pathAndQuery: String): String =
        "http://127.0.0.1:$port/$token/${host.lowercase()}" +
            if (pathAndQuery.startsWith("/")) pathAndQuery else "/$pathAndQuery"

    // The flag is set before the socket is closed, so the accept loop treats the resulting
    // IOException as a shutdown and exits. shutdownNow interrupts the threads still serving.
    fun close() {
        closed.set(true)
        runCatching { server.close() }
        pool.shutdownNow()
    }

    // Accept loop: each connection is served on its own pool thread.
    init {
        pool.execute {
            while (!closed.get()) {
                // Any accept failure, including the one close() causes, ends the accept loop for
                // good.
                val sock = try { server.accept() } catch (e: IOException) { return@execute }
                pool.execute {
                    try { serve(sock) } catch (e: Exception) {
                        log("[http-relay] session ended: ${e.message}")
                    } finally { runCatching { sock.close() } }
                }
            }
        }
    }

    private fun serve(sock: Socket) {
        // A client that stalls while sending its head or body hits a SocketTimeoutException after
        // 30 s, which the accept loop logs.
        sock.soTimeout = 30_000
        val input = BufferedInputStream(sock.getInputStream())
        val output = sock.getOutputStream()

        val req = Http1.readHead(input)
        val method = req.method.uppercase()

        // Authorize before anything else: only requests carrying our token get through.
        val segs = req.target.removePrefix("/").split("/")
        if (segs.size < 2 || segs[0] != token) {
            Http1.refuse(output, 403, "Forbidden")
            return
        }
        val host = segs[1].lowercase()
        // A host with a colon or a leading bracket could change the upstream
        // URL's authority; a missing or refused Origin gets nothing back.
        if (host.isEmpty() || ':' in host || host.startsWith("[") ||
            req.headers["origin"]?.let { originAllowed(it, host) } != true
        ) {
            Http1.refuse(output, 403, "Forbidden")
            return
        }
        // "/tok/example/a/b?x=1" yields "/a/b?x=1", and "/tok/example" yields "/".
        val pathAndQuery = "/" + segs.drop(2).joinToString("/")

        // The page's own Origin (checked above) is the single origin the CORS
        // headers answer for.
        val origin = req.headers["origin"].orEmpty()
        // The exact page origin is echoed rather than "*", because CORS forbids the wildcard when
        // Allow-Credentials is true.
        fun cors(extra: String = ""): String =
            "Access-Control-Allow-Origin: $origin\r\n" +
                "Access-Control-Allow-Credentials: true\r\n" +
                "Vary: Origin\r\n" + extra

        // Preflight: answered here, echoing what was asked for.
        if (method == "OPTIONS") {
            val reqMethod = req.headers["access-control-request-method"]?.uppercase()
            if (reqMethod == null) {
                Http1.refuse(output, 400, "Bad Request")
                return
            }
            val reqHeaders = req.headers["access-control-request-headers"].orEmpty()
            // Private-Network is echoed only when it was asked for.
            val extra = buildString {
                append("Access-Control-Allow-Methods: $reqMethod\r\n")
                if (reqHeaders.isNotBlank()) append("Access-Control-Allow-Headers: $reqHeaders\r\n")
                if (req.headers["access-control-request-private-network"] == "true") {
                    append("Access-Control-Allow-Private-Network: true\r\n")
                }
                append("Access-Control-Max-Age: 600\r\n")
            }
            Http1.refuse(output, 204, "No Content", cors(extra))
            return
        }

        if (method !in WRITE_METHODS) {
            Http1.refuse(output, 405, "Method Not Allowed", cors())
            return
        }

        val body = try {
            readBody(input, req.headers)
        } catch (e: TooLarge) {
            Http1.refuse(output, 413, "Payload Too Large", cors())
            return
        }

        // Own client: redirects are followed here, not by OkHttp.
        val client = clientFor(host).newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()

        val mediaType = req.headers["content-type"]?.toMediaTypeOrNull()
        var url: String? = upstreamUrl(host, pathAndQuery)
        var m = method
        var forwardBody = body
        var hops = 0
        var send: Response? = null
        try {
            // Manual redirect follow, up to MAX_HOPS, staying on the relayed host.
            while (true) {
                val builder = Request.Builder().url(url!!)
                for ((k, v) in req.headers) {
                    // Hop-by-hop headers, Host and Content-Length come from OkHttp's own request.
                    // Accept-Encoding is dropped so OkHttp negotiates compression and decodes the
                    // body itself.
                    if (k in DROP_REQUEST || k.startsWith("sec-fetch-") || k.startsWith("access-control-")) continue
                    builder.header(k, v)
                }
                // Upstream sees the relayed host itself as the origin.
                builder.header("Origin", "https://$host")

                // OkHttp rejects POST, PUT and PATCH without a body, so an empty one stands in.
                // After a GET redirect both the method and the body are null.
                builder.method(m, forwardBody?.toRequestBody(mediaType)
                    ?: if (m == "PUT" || m == "POST" || m == "PATCH") ByteArray(0).toRequestBody(mediaType) else null)

                val res = client.newCall(builder.build()).execute()
                val location = res.header("Location")
                // The response is returned as is when it is not 3xx, has no Location, or MAX_HOPS
                // redirects were already followed. In that last case the browser gets the 3xx.
                if (res.code !in 300..399 || location == null || hops >= MAX_HOPS) {
                    send = res
                    break
                }
                hops++
                url = runCatching { URI(url!!).resolve(location.trim()).toString() }.getOrNull()
                // Only follow redirects back onto the relayed host; anything
                // else is handed back to the browser as is.
                val relayed = upstreamUrl(host, "/")
                if (url == null || !url.startsWith(relayed)) {
                    send = res
                    break
                }
                // This response is closed before the next hop. The one finally sent is closed by
                // use below.
                res.close()
                if (res.code == 307 || res.code == 308) {
                    // Method and body preserved (re-send the buffered body).
                } else {
                    // Here 301, 302 and 303 turn into a body-less GET.
                    m = "GET"
                    forwardBody = null
                }
            }
        } catch (e: Exception) {
            // Fail visibly with a 502 rather than a TLS error.
            log("[http-relay] $method https://$host$pathAndQuery failed: ${e.message}")
            val page = "The relay could not reach https://$host over DANE-pinned TLS: ${e.message}"
                .toByteArray(Charsets.UTF_8)
            runCatching {
                output.write(
                    (
                        "HTTP/1.1 502 Bad Gateway\r\n" +
                            cors() +
                            "Content-Type: text/plain; charset=utf-8\r\n" +
                            "Content-Length: ${page.size}\r\n" +
                            "Connection: close\r\n\r\n"
                        ).toByteArray(Charsets.UTF_8)
                )
                output.write(page)
                output.flush()
            }
            return
        }
        send!!.use { res ->
            val status = res.message.ifEmpty {
                if (res.code in 200..299) "OK" else "Status ${res.code}"
            }
            val head = StringBuilder().append("HTTP/1.1 ${res.code} $status\r\n")
            // Hop-by-hop and encoding headers describe the upstream exchange,
            // not this one; Set-Cookie / Set-Cookie2 are dropped so no
            // upstream state reaches the renderer.
            val exposed = mutableListOf<String>()
            for (name in res.headers.names()) {
                val lower = name.lowercase()
                if (lower in DROP_RESPONSE) continue
                // Upstream CORS headers are replaced by the relay's own.
                if (lower.startsWith("access-control-")) continue
                exposed += name
                for (v in res.headers(name)) head.append("$name: $v\r\n")
            }
            head.append(cors())
            // Let the page read the forwarded headers.
            if (exposed.isNotEmpty())
                head.append("Access-Control-Expose-Headers: ${exposed.joinToString(", ")}\r\n")
            // Content-Length and Transfer-Encoding are dropped, so the browser knows the body has
            // ended when the socket closes.
            head.append("Connection: close\r\n\r\n")
            // Header values are written one byte per char.
            output.write(head.toString().toByteArray(Charsets.ISO_8859_1))
            res.body?.byteStream()?.let { copy(it, output) }
            output.flush()
            log("[http-relay] $method https://$host$pathAndQuery → ${res.code} (DANE-pinned)")
        }
    }

    // --- body transfer -----------------------------------------------------

    private class TooLarge : IOException("body over cap")

    private fun readBody(input: InputStream, headers: Map<String, String>): ByteArray? {
        val te = headers["transfer-encoding"]
        if (te != null && te.contains("chunked", ignoreCase = true)) {
            val out = ByteArrayOutputStream()
            while (true) {
                val line = readLine(input)
                // The chunk size is hex and any extension after ';' is ignored. For example,
                // "1a;x=y" gives 26.
                val size = line.substringBefore(';').trim().toLong(16)
                if (size == 0L) break
                // The cap is checked before a chunk is read, so the buffered body never exceeds
                // MAX_BODY.
                if (out.size() + size > MAX_BODY) throw TooLarge()
                out.write(readFully(input, size.toInt()))
                readLine(input) // the chunk's CRLF
            }
            // Trailer lines are consumed up to the blank line that ends the body.
            while (readLine(input).isNotEmpty()) { /* trailers: dropped */ }
            return out.toByteArray()
        }
        /**
         * A body with neither chunked encoding nor a Content-Length is treated as absent.
         */
        val cl = headers["content-length"]?.trim()?.toLongOrNull() ?: return null
        if (cl > MAX_BODY) throw TooLarge()
        return readFully(input, cl.toInt())
    }

    private fun readLine(input: InputStream): String {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) throw IOException("eof in body")
            if (b == '\n'.code) return sb.toString()
            if (b != '\r'.code) sb.append(b.toChar())
            // This bounds how much a chunk-size or trailer line can buffer.
            if (sb.length > 1024) throw IOException("bad chunk line")
        }
    }

    private fun readFully(input: InputStream, n: Int): ByteArray {
        val buf = ByteArray(n)
        var read = 0
        while (read < n) {
            val count = input.read(buf, read, n - read)
            if (count < 0) throw IOException("eof in body")
            read += count
        }
        return buf
    }

    private fun copy(from: InputStream, to: OutputStream) {
        val buf = ByteArray(16384)
        while (true) {
            val n = from.read(buf)
            if (n < 0) return
            to.write(buf, 0, n)
        }
    }

    companion object {
        /** Request bodies over this size are refused with 413. */
        const val MAX_BODY: Long = 16L shl 20

        private const val MAX_HOPS = 5

        private val WRITE_METHODS = setOf("POST", "PUT", "PATCH", "DELETE")

        private val DROP_REQUEST = setOf(
            "connection", "keep-alive", "proxy-connection", "transfer-encoding", "te",
            "trailer", "upgrade", "content-length", "host", "accept-encoding",
            "origin", "cookie", "referer",
        )
        private val DROP_RESPONSE = setOf(
            "content-encoding", "transfer-encoding", "content-length",
            "connection", "keep-alive", "set-cookie", "set-cookie2",
        )
    }
}
