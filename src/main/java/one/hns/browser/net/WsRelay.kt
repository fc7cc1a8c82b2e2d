/*
 * Accepts loopback connections on one background thread and serves each on its own pool thread.
 * serve checks the path token and the Origin, opens the upstream socket, and answers the browser's
 * handshake with 101 only once upstream opens, or with 502 if upstream fails first; after that,
 * frames are relayed both ways. Upstream messages arrive on OkHttp listener callbacks and go out
 * through writeFrame, while relayFromBrowser reads the browser side on the serving thread.
 * Per-connection flags and a latch coordinate the close handshake: the browser gets at most one
 * close frame, and the socket is shut once both sides have closed.
 */
package one.hns.browser.net

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Local WebSocket relay, the twin of [HttpRelay]: a WebSocket to
 * `ws://127.0.0.1:<port>/<token>/<host>/<path>` is carried on as `wss://<host>/<path>` over the
 * client [clientFor] returns for that host. Only connections carrying the random token and the page's
 * own `Origin` (`https://<host>`, or its `.invalid` WebView form) are served.
 */
class WsRelay(
    private val clientFor: (String) -> OkHttpClient,
    private val statusSink: (String) -> Unit = { println(it) },
) {
    // 24 random bytes encode to a 32-character URL-safe token, so it can sit in a path segment
    // without escaping.
    private val token: String = ByteArray(24).let {
        SecureRandom().nextBytes(it)
        Base64.getUrlEncoder().withoutPadding().encodeToString(it)
    }
    private val server = ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
    // Daemon threads keep open sessions from holding the process alive, and the cached pool adds a
    // thread for each concurrent connection.
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "ws-relay").apply { isDaemon = true } }
    private val closed = AtomicBoolean(false)

    fun rewrite(host: String, pathAndQuery: String): String =
        "ws://127.0.0.1:${server.localPort}/$token/${host.lowercase()}" +
            if (pathAndQuery.startsWith("/")) pathAndQuery else "/$pathAndQuery"

    // Closing the server socket makes the blocked accept throw, which ends the accept loop;
    // shutdownNow then interrupts the session threads.
    fun close() {
        closed.set(true)
        runCatching { server.close() }
        pool.shutdownNow()
    }

    init {
        pool.execute {
            while (!closed.get()) {
                // An accept failure, including the one close() causes, stops the loop for good.
                val sock = try { server.accept() } catch (e: IOException) { return@execute }
                pool.execute {
                    try { serve(sock) } catch (e: Exception) {
                        statusSink("[ws-relay] session ended: ${e.message}")
                    } finally { runCatching { sock.close() } }
                }
            }
        }
    }

    private fun serve(sock: Socket) {
        // This 30-second timeout applies only to the handshake phase and is lifted once upstream
        // opens.
        sock.soTimeout = 30_000
        val input = sock.getInputStream().buffered()
        val output = sock.getOutputStream()
        val req = Http1.readHead(input)
        // For example, the target /<token>/pinned/ws/chat splits into [token, pinned, ws, chat],
        // so index 1 is the host and the rest is the upstream path.
        val segs = req.target.removePrefix("/").split("/")
        val host = segs.getOrNull(1)?.lowercase().orEmpty()
        val origin = req.headers["origin"].orEmpty()
        if (segs[0] != token || host.isEmpty() || ':' in host || host.startsWith("[") ||
            !origin.startsWith("https://") || origin.removePrefix("https://").removeSuffix(".invalid") != host
        ) {
            Http1.refuse(output, 403, "Forbidden")
            return
        }
        val key = req.headers["sec-websocket-key"]
        if (req.headers["upgrade"]?.contains("websocket", ignoreCase = true) != true || key == null) {
            Http1.refuse(output, 400, "Bad Request")
            return
        }
        val url = "wss://$host/" + segs.drop(2).joinToString("/")
        // The accept value is the base64 of the SHA-1 of the trimmed key with GUID appended, which
        // is the value a WebSocket client checks in the 101.
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key.trim() + GUID).toByteArray(Charsets.ISO_8859_1)),
        )

        // opened marks a successful upstream open; browserClosed means the browser has sent a
        // close or can no longer get one; sentClose means the relay has sent its close frame.
        // settled is released by onOpen or onFailure, whichever runs first.
        val opened = AtomicBoolean(false)
        val browserClosed = AtomicBoolean(false)
        val sentClose = AtomicBoolean(false)
        val settled = CountDownLatch(1)
        // The compareAndSet sends at most one close frame, even if upstream closing and failure
        // race. The socket is closed here only when the browser's close has already arrived;
        // otherwise the read loop keeps running to receive the browser's reply.
        fun closeBrowser(code: Int, reason: String) {
            if (sentClose.compareAndSet(false, true)) {
                // 1005 means the close carried no code, and is never sent on the wire.
                val body = if (code == 1005) ByteArray(0)
                    else byteArrayOf((code shr 8).toByte(), code.toByte()) + reason.toByteArray(Charsets.UTF_8)
                runCatching { writeFrame(output, 0x8, body) }
            }
            if (browserClosed.get()) runCatching { sock.close() }
        }

        // The upstream request carries the plain https Origin even when the page used the .invalid
        // form.
        val upstream = Request.Builder().url(url).header("Origin", "https://$host")
        req.headers["sec-websocket-protocol"]?.let { upstream.header("Sec-WebSocket-Protocol", it) }
        val ws = clientFor(host).newWebSocket(upstream.build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The 101 is written before any upstream message can be relayed.
                val proto = response.header("Sec-WebSocket-Protocol")?.let { "Sec-WebSocket-Protocol: $it\r\n" }.orEmpty()
                // Locking output shares writeFrame's lock, so the 101 head cannot interleave with
                // a frame written from another thread.
                synchronized(output) {
                    output.write(
                        ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                            "Sec-WebSocket-Accept: $accept\r\n$proto\r\n").toByteArray(Charsets.ISO_8859_1),
                    )
                    output.flush()
                }
                opened.set(true)
                settled.countDown()
                statusSink("[ws-relay] $url open (DANE-pinned)")
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // A failed write to the browser cancels the upstream, which ends both directions.
                if (runCatching { writeFrame(output, 0x1, text.toByteArray(Charsets.UTF_8)) }.isFailure) webSocket.cancel()
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (runCatching { writeFrame(output, 0x2, bytes.toByteArray()) }.isFailure) webSocket.cancel()
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering upstream's close completes that handshake before the close is passed
                // on to the browser.
                closeUpstream(webSocket, code, reason)
                closeBrowser(code, reason)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                statusSink("[ws-relay] $url failed: ${t.message}")
                // Before the 101, the browser can still get an HTTP error; after it, only a 1011
                // close frame fits. browserClosed is set first so that closeBrowser also shuts the
                // socket.
                if (opened.get()) {
                    browserClosed.set(true)
                    closeBrowser(1011, "upstream failed")
                } else {
                    runCatching { Http1.refuse(output, 502, "Bad Gateway") }
                }
                settled.countDown()
            }
        })
        try {
            // Returns if neither callback fires within 60 seconds or if upstream failed; the
            // finally block still cancels the upstream call.
            if (!settled.await(60, TimeUnit.SECONDS) || !opened.get()) return
            // Zero disables the read timeout, so an idle open WebSocket is not cut off.
            sock.soTimeout = 0
            try {
                relayFromBrowser(input, output, ws, browserClosed, sentClose)
            } catch (e: IOException) {
                // After the browser's close, the socket is shut once the upstream answers it.
                if (!browserClosed.get()) throw e
            }
        } finally {
            // If the relay never sent a close frame, upstream may still be open and is cancelled
            // here.
            if (!sentClose.get()) ws.cancel()
        }
    }

    /** Reads the browser's masked frames, reassembles messages and forwards them upstream. */
    private fun relayFromBrowser(
        input: InputStream, output: OutputStream, ws: WebSocket, browserClosed: AtomicBoolean, sentClose: AtomicBoolean,
    ) {
        // message gathers the fragments of the current data message; messageOp keeps the first
        // frame's opcode because continuation frames carry 0.
        var message: java.io.ByteArrayOutputStream? = null
        var messageOp = 0
        while (true) {
            val b0 = input.read()
            val b1 = input.read()
            if (b0 < 0 || b1 < 0) return
            val op = b0 and 0x0f
            var len = (b1 and 0x7f).toLong()
            // Lengths 126 and 127 announce a 2-byte or 8-byte big-endian length: the bytes 0x01
            // 0x2C fold to 300.
            if (len == 126L) len = readN(input, 2).fold(0L) { a, b -> (a shl 8) or (b.toLong() and 0xff) }
            else if (len == 127L) len = readN(input, 8).fold(0L) { a, b -> (a shl 8) or (b.toLong() and 0xff) }
            // Browser frames must set the mask bit, and a payload over 16 MiB (16 shl 20 bytes)
            // ends the session.
            if ((b1 and 0x80) == 0 || len > MAX_MESSAGE) throw IOException("bad frame from browser")
            val mask = readN(input, 4)
            val payload = readN(input, len.toInt())
            // Each byte is XORed with the mask byte at its index modulo 4.
            for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i and 3].toInt()).toByte()
            when (op) {
                // Pings are answered here with a pong carrying the same payload, and pongs are
                // dropped.
                0x9 -> writeFrame(output, 0xA, payload)
                0xA -> {}
                0x8 -> {
                    // If the relay already sent its close, this frame is the browser's reply and
                    // the session ends. Otherwise the code defaults to 1000 for a payload under 2
                    // bytes and the close goes upstream; upstream's answer then reaches
                    // closeBrowser, which shuts the socket.
                    browserClosed.set(true)
                    if (sentClose.get()) return
                    val code = if (payload.size >= 2) ((payload[0].toInt() and 0xff) shl 8) or (payload[1].toInt() and 0xff) else 1000
                    val reason = if (payload.size > 2) String(payload, 2, payload.size - 2, Charsets.UTF_8) else null
                    closeUpstream(ws, code, reason)
                }
                else -> {
                    // A nonzero opcode starts a new message and discards any unfinished one.
                    if (op != 0) { message = java.io.ByteArrayOutputStream(); messageOp = op }
                    val m = message ?: throw IOException("continuation without a message")
                    if (m.size() + payload.size > MAX_MESSAGE) throw IOException("message too large")
                    m.write(payload)
                    // The FIN bit marks the last fragment: opcode 1 goes upstream as text, and any
                    // other opcode goes as binary.
                    if ((b0 and 0x80) != 0) {
                        val data = m.toByteArray()
                        if (messageOp == 0x1) ws.send(String(data, Charsets.UTF_8)) else ws.send(data.toByteString())
                        message = null
                    }
                }
            }
        }
    }

    // OkHttp refuses reserved codes such as 1005; those close with 1000 instead.
    private fun closeUpstream(ws: WebSocket, code: Int, reason: String?) {
        if (runCatching { ws.close(code, reason) }.isFailure) ws.close(1000, null)
    }

    // The loop is needed because one read may return fewer bytes than asked for; end of stream
    // partway through a frame is an error.
    private fun readN(input: InputStream, n: Int): ByteArray {
        val buf = ByteArray(n)
        var read = 0
        while (read < n) {
            val c = input.read(buf, read, n - read)
            if (c < 0) throw IOException("eof in frame")
            read += c
        }
        return buf
    }

    /** Writes one unmasked, final server frame. */
    private fun writeFrame(out: OutputStream, op: Int, payload: ByteArray) {
        val n = payload.size
        val head = when {
            // For example, a 300-byte text payload gets the head 0x81, 126, 0x01, 0x2C; payloads
            // of 65536 bytes or more use the 8-byte form with the upper four bytes zero.
            n < 126 -> byteArrayOf((0x80 or op).toByte(), n.toByte())
            n < 65536 -> byteArrayOf((0x80 or op).toByte(), 126, (n shr 8).toByte(), n.toByte())
            else -> byteArrayOf((0x80 or op).toByte(), 127, 0, 0, 0, 0,
                (n shr 24).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte())
        }
        // The lock keeps head and payload together when listener threads and the read loop write
        // at the same time.
        synchronized(out) {
            out.write(head)
            out.write(payload)
            out.flush()
        }
    }

    companion object {
        /**
         * The fixed GUID that the WebSocket handshake appends to the client key.
         */
        private const val GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
        private const val MAX_MESSAGE = 16L shl 20
    }
}
