/*
 * Adapts OkHttp to the two network interfaces the core code calls: a blocking request and response
 * call, which Wildroot hands to the registry and social code, and a WebSocket factory for relay
 * publishing. Both wrap the one OkHttpClient they are given. The HTTP side runs the call on the
 * calling thread and returns once the whole body is read. The WebSocket side returns at once and
 * forwards OkHttp's callbacks to the RelayPublisher listener, handing over a Socket only after the
 * connection opens.
 */
package one.hns.browser

import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import one.hns.browser.core.identity.HttpResult
import one.hns.browser.core.identity.HttpTransport
import one.hns.browser.core.social.RelayPublisher

/** [HttpTransport] backed by OkHttp. Header names in the result are lowercased. */
class OkHttpIdentityTransport(private val client: OkHttpClient) : HttpTransport {
    /**
     * Runs synchronously with execute(), blocking the caller until the body is read; network
     * failures propagate as the IOException that execute() throws.
     */
    override fun request(method: String, url: String, headers: Map<String, String>, body: ByteArray?): HttpResult {
        val b = Request.Builder().url(url)
        for ((k, v) in headers) b.header(k, v)
        // OkHttp wants a body on every method but GET and HEAD.
        val rb = (body ?: if (method == "GET" || method == "HEAD") null else ByteArray(0))?.toRequestBody()
        // use closes the response, releasing its connection, once the result is built.
        client.newCall(b.method(method, rb).build()).execute().use { r ->
            val h = r.headers.names().associate { it.lowercase(Locale.ROOT) to r.header(it).orEmpty() }
            // A response without a body yields an empty array rather than null.
            return HttpResult(r.code, r.body?.bytes() ?: ByteArray(0), h)
        }
    }
}

/** [RelayPublisher.WebSocketFactory] backed by OkHttp. */
class OkHttpWebSockets(private val client: OkHttpClient) : RelayPublisher.WebSocketFactory {
    /**
     * Returns immediately; OkHttp connects in the background, and every callback below runs on its
     * threads, not the caller's.
     */
    override fun connect(url: String, listener: RelayPublisher.Listener) {
        client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            // The listener gets a Socket only from onOpen, so nothing can be sent before the
            // handshake completes.
            override fun onOpen(webSocket: WebSocket, response: Response) = listener.onOpen(object : RelayPublisher.Socket {
                override fun send(text: String) = webSocket.send(text)
                // 1000 is the WebSocket normal-closure code.
                override fun close() { webSocket.close(1000, null) }
            })
            override fun onMessage(webSocket: WebSocket, text: String) = listener.onMessage(text)
            // A failed connect or a dropped socket ends here with only the error text; no onClosed
            // follows.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                listener.onFailure(t.message ?: t.toString())
            // Answers the peer's close with a normal close of its own and tells the listener at
            // once, without waiting for OkHttp's later onClosed.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                listener.onClosed()
            }
        })
    }
}
