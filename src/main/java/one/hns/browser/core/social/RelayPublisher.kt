package one.hns.browser.core.social

import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject

/**
 * Publishes signed Nostr events to relays over the `EVENT` command. It carries
 * no signing logic: it accepts an event that is already signed, verifies it
 * (so it never publishes something no relay would accept), then fans it out
 * to every given relay.
 *
 * Transport is injectable (see [WebSocketFactory]).
 */
class RelayPublisher(
    private val sockets: WebSocketFactory,
    private val timeoutMs: Long = 6_000,
    val log: (String) -> Unit = ::println,
) {
    /** Opens a connection to a relay and reports its events to [Listener]. */
    interface WebSocketFactory {
        fun connect(url: String, listener: Listener)
    }

    /** One relay's socket. `send` false means the frame could not be sent. */
    interface Socket {
        fun send(text: String): Boolean
        fun close()
    }

    interface Listener {
        fun onOpen(socket: Socket)
        /** A relay -> client text frame. */
        fun onMessage(text: String)
        /** Could not connect, or the socket died before the relay answered. */
        fun onFailure(reason: String)
        fun onClosed()
    }

    /** Per-relay outcome, as reported by the relay or by the transport. */
    data class Result(val relay: String, val ok: Boolean, val message: String)

    /** Aggregate outcome. Input order is preserved in each list. */
    data class Summary(
        val accepted: List<String>,
        val rejected: List<Rejection>,
    ) {
        /** Accepted by at least one relay. */
        val ok: Boolean get() = accepted.isNotEmpty()
        val attempted: Int get() = accepted.size + rejected.size

        fun toJson(): JSONObject = JSONObject()
            .put("accepted", JSONArray(accepted))
            .put("rejected", JSONArray(rejected.map { JSONObject().put("relay", it.relay).put("reason", it.reason) }))
    }

    data class Rejection(val relay: String, val reason: String)

    /**
     * Publish [event] to every relay in [relays] (deduped by normalized URL,
     * order-preserving). Blocks until each has answered, failed, or
     * [timeoutMs] elapses. Never throws for an unreachable or rejecting relay,
     * that is [Summary.rejected]. Throws when the event does not verify.
     */
    fun publish(event: JSONObject, relays: List<String>): Summary {
        require(NostrSigner.verify(event)) { "refusing to publish an invalid event" }
        val targets = uniqueRelays(relays)
        if (targets.isEmpty()) return Summary(emptyList(), emptyList())
        val eventId = event.getString("id")
        // NIP-01: ["EVENT", <event>], carrying the event as it was given.
        val frame = "[\"EVENT\",$event]"

        val slots = targets.map { Slot(it) }
        for (slot in slots) publishOne(slot, eventId, frame)

        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        for (s in slots) {
            val left = deadline - System.nanoTime()
            if (left <= 0 || !s.done.await(left, TimeUnit.NANOSECONDS)) s.finish(false, "timeout")
        }

        val results = slots.map { it.result!! }
        val summary = Summary(
            accepted = results.filter { it.ok }.map { it.relay },
            rejected = results.filter { !it.ok }.map { Rejection(it.relay, it.message) },
        )
        log(
            "[relay] publish ${event.optInt("kind")} ${eventId} " +
                "accepted=${summary.accepted.size}/${targets.size}" +
                if (summary.rejected.isNotEmpty()) " rejected=" +
                    summary.rejected.joinToString { "${it.relay}(${it.reason})" } else "",
        )
        return summary
    }

    private fun publishOne(slot: Slot, eventId: String, frame: String) {
        try {
            sockets.connect(slot.relay, object : Listener {
                override fun onOpen(socket: Socket) {
                    slot.socket = socket
                    // A refused send is terminal for this relay.
                    try {
                        if (!socket.send(frame)) slot.finish(false, "send failed")
                    } catch (e: Exception) {
                        slot.finish(false, e.message ?: e.toString())
                    }
                }

                override fun onMessage(text: String) {
                    val reply = try { JSONArray(text) } catch (_: Exception) { return }
                    if (reply.length() < 3) return
                    when (reply.optString(0)) {
                        // Only the answer for this event's id settles the slot.
                        "OK" -> if (reply.optString(1) == eventId) {
                            slot.finish(reply.optBoolean(2, false), reply.optString(3, ""))
                        }
                        "NOTICE" -> log("[relay] ${slot.relay} NOTICE ${reply.optString(1)}")
                    }
                }

                // If the relay already answered, finish() no-ops and that result stands.
                override fun onFailure(reason: String) =
                    slot.finish(false, reason.ifEmpty { "connection failed" })
                override fun onClosed() = slot.finish(false, "closed before OK")
            })
        } catch (e: Exception) {
            slot.finish(false, e.message ?: e.toString())
        }
    }

    /** First outcome wins; later calls to finish are no-ops. */
    private class Slot(val relay: String) {
        @Volatile var result: Result? = null
        @Volatile var socket: Socket? = null
        val done = CountDownLatch(1)
        val finished = AtomicBoolean(false)

        fun finish(ok: Boolean, message: String) {
            if (!finished.compareAndSet(false, true)) return
            result = Result(relay, ok, message)
            runCatching { socket?.close() }
            done.countDown()
        }
    }

    companion object {
        /**
         * Normalize a relay URL for dedup: lowercase scheme and host, drop
         * default ports, trim the path and sort the query parts. Null when it
         * is not a usable relay URL.
         */
        fun normalizeRelayUrl(input: String?): String? {
            val s = input?.trim() ?: return null
            if (!Regex("^wss?://", RegexOption.IGNORE_CASE).containsMatchIn(s)) return null
            val uri = try { URI(s) } catch (_: Exception) { return null }
            val host = uri.host?.lowercase() ?: return null
            val scheme = uri.scheme.lowercase()
            val port = when {
                uri.port == -1 -> ""
                scheme == "wss" && uri.port == 443 -> ""
                scheme == "ws" && uri.port == 80 -> ""
                else -> ":${uri.port}"
            }
            var path = uri.rawPath ?: ""
            path = path.trimEnd('/')
            val query = uri.rawQuery?.let { "?${it.split('&').sorted().joinToString("&")}" } ?: ""
            return "$scheme://$host$port$path$query"
        }

        /** Normalize + dedupe, preserving order. */
        fun uniqueRelays(relays: List<String>): List<String> {
            val out = mutableListOf<String>()
            for (r in relays) {
                val norm = normalizeRelayUrl(r) ?: continue
                if (norm !in out) out.add(norm)
            }
            return out
        }
    }
}
