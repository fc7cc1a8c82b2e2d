// Stands in for the Nostr relays (relay.damus.io, nos.lol, a name's own wss://<public host>, …): NIP-01 EVENT over WebSocket, answered by OK after checking the event's id and BIP-340 signature.
package one.hns.browser.stubs

import org.bouncycastle.jce.ECNamedCurveTable
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

object Relays {
    /** Relay host -> the events it holds, as JSON text; JVM-wide. */
    @Suppress("UNCHECKED_CAST")
    private val held = System.getProperties().let { p ->
        synchronized(p) { p.getOrPut("stubs.relays") { ConcurrentHashMap<String, MutableList<String>>() } }
    } as MutableMap<String, MutableList<String>>

    /** The events [host]'s relay holds. */
    fun events(host: String): List<JSONObject> = held[host.lowercase()].orEmpty().map { JSONObject(it) }

    /** Starts one WebSocket server per JVM and has the web host send every WebSocket upgrade on 443 to it. */
    fun start() {
        val p = System.getProperties()
        synchronized(p) {
            if (p.getProperty("stubs.relay.port") == null) {
                val up = CountDownLatch(1)
                val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
                    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) =
                        conn.setAttachment(handshake.getFieldValue("Host").substringBefore(':').lowercase())
                    override fun onMessage(conn: WebSocket, message: String) = conn.send(answer(conn.getAttachment(), message))
                    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
                    override fun onError(conn: WebSocket?, ex: Exception) {}
                    override fun onStart() = up.countDown()
                }
                server.isReuseAddr = true
                server.start(); up.await()
                p.setProperty("stubs.relay.port", server.port.toString())
            }
            WebHost.socket("*", p.getProperty("stubs.relay.port").toInt())
        }
    }

    /** One client frame in, one relay frame out. */
    private fun answer(host: String, message: String): String {
        val frame = runCatching { JSONArray(message) }.getOrNull()
        // Only EVENT frames are handled here, and a REQ or CLOSE gets a NOTICE, whereas a NIP-01
        // relay answers a REQ with its matching stored events and an EOSE. So what this relay
        // holds can be read only through events.
        if (frame?.optString(0) != "EVENT") return JSONArray().put("NOTICE").put("unsupported: ${frame?.optString(0)}").toString()
        val event = frame.optJSONObject(1) ?: return JSONArray().put("NOTICE").put("invalid: no event").toString()
        val id = event.optString("id")
        val problem = problem(event)
        val list = held.getOrPut(host) { CopyOnWriteArrayList() }
        val duplicate = problem == null && list.any { JSONObject(it).optString("id") == id }
        if (problem == null && !duplicate) {
            // The latest event to arrive replaces the author's earlier one of a replaceable kind
            // whatever their created_at values, whereas NIP-01 keeps the one with the highest
            // created_at. Addressable kinds 30000-39999 are never replaced here, and ephemeral
            // kinds 20000-29999 are stored, though NIP-01 relays do not store them.
            val kind = event.getInt("kind"); val pub = event.getString("pubkey")
            // Replaceable kinds (0, 3, 10000-19999) keep only the author's latest.
            if (kind == 0 || kind == 3 || kind in 10000..19999)
                list.removeIf { JSONObject(it).let { o -> o.getInt("kind") == kind && o.getString("pubkey") == pub } }
            list += event.toString()
        }
        return JSONArray().put("OK").put(id).put(problem == null).put(problem ?: if (duplicate) "duplicate: already have this event" else "").toString()
    }

    /** Null when the event's id is the sha256 of its NIP-01 serialization and its signature verifies. */
    private fun problem(e: JSONObject): String? = try {
        val serial = "[0,${str(e.getString("pubkey"))},${e.getLong("created_at")},${e.getInt("kind")}," +
            "${tags(e.getJSONArray("tags"))},${str(e.getString("content"))}]"
        val id = MessageDigest.getInstance("SHA-256").digest(serial.toByteArray())
        when {
            hex(id) != e.getString("id") -> "invalid: event id does not match"
            !verify(id, unhex(e.getString("pubkey")), unhex(e.getString("sig"))) -> "invalid: bad signature"
            else -> null
        }
    } catch (x: Exception) { "invalid: $x" }

    private fun tags(a: JSONArray) = (0 until a.length()).joinToString(",", "[", "]") { i ->
        a.getJSONArray(i).let { t -> (0 until t.length()).joinToString(",", "[", "]") { str(t.getString(it)) } }
    }

    /** A JSON string as NIP-01 writes it: only ", \ and control characters escaped. */
    private fun str(s: String) = buildString {
        append('"')
        for (c in s) when (c) {
            '"' -> append("\\\""); '\\' -> append("\\\\"); '\n' -> append("\\n"); '\r' -> append("\\r"); '\t' -> append("\\t")
            '\b' -> append("\\b"); '\u000c' -> append("\\f")
            else -> if (c < ' ') append("\\u%04x".format(c.code)) else append(c)
        }
        append('"')
    }

    /** BIP-340 verification over secp256k1 with BouncyCastle's curve arithmetic. */
    private fun verify(msg: ByteArray, pub: ByteArray, sig: ByteArray): Boolean {
        val curve = ECNamedCurveTable.getParameterSpec("secp256k1")
        if (pub.size != 32 || sig.size != 64) return false
        val r = BigInteger(1, sig.copyOfRange(0, 32)); val s = BigInteger(1, sig.copyOfRange(32, 64))
        if (r >= curve.curve.field.characteristic || s >= curve.n) return false
        val p = runCatching { curve.curve.decodePoint(byteArrayOf(2) + pub) }.getOrNull() ?: return false
        val tag = MessageDigest.getInstance("SHA-256").digest("BIP0340/challenge".toByteArray())
        val e = BigInteger(1, MessageDigest.getInstance("SHA-256").digest(tag + tag + sig.copyOfRange(0, 32) + pub + msg)).mod(curve.n)
        val point = curve.g.multiply(s).add(p.multiply(curve.n - e)).normalize()
        return !point.isInfinity && !point.affineYCoord.toBigInteger().testBit(0) && point.affineXCoord.toBigInteger() == r
    }

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
