// Stands in for the services' side of NIP-98 HTTP auth: checks the Authorization event (kind, u, method, payload, age, id, BIP-340 signature, replay).
package one.hns.browser.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsExchange
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.util.encoders.Hex
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64

object Nip98Auth {
    private val curve = CustomNamedCurves.getByName("secp256k1")

    /** Event ids already used, JVM-wide: a header is good for one request only. */
    @Suppress("UNCHECKED_CAST")
    private val seen = System.getProperties().let { p ->
        synchronized(p) { p.getOrPut("stubs.nip98.seen") { java.util.concurrent.ConcurrentHashMap.newKeySet<String>() } }
    } as MutableSet<String>

    /** The x-only public key (hex) that signed this request's Authorization, or null when it is missing or does not hold. */
    fun account(ex: HttpExchange, body: ByteArray, payloadRequired: Boolean = false): String? = runCatching {
        val h = ex.requestHeaders.getFirst("Authorization") ?: return null
        if (!h.startsWith("Nostr ")) return null
        val e = JSONObject(String(Base64.getDecoder().decode(h.substring(6).trim()), Charsets.UTF_8))
        val tags = e.getJSONArray("tags").let { a -> (0 until a.length()).map { a.getJSONArray(it) } }
        fun tag(n: String) = tags.firstOrNull { it.optString(0) == n }?.optString(1)
        val url = (if (ex is HttpsExchange) "https://" else "http://") + ex.requestHeaders.getFirst("Host") + ex.requestURI
        val payload = tag("payload")
        val ok = e.getInt("kind") == 27235 && Math.abs(System.currentTimeMillis() / 1000 - e.getLong("created_at")) <= 60 &&
            tag("u") == url && tag("method") == ex.requestMethod &&
            (if (payload == null) !payloadRequired else payload == hex(sha256(body)))
        val id = hex(sha256(serialize(e, tags).toByteArray(Charsets.UTF_8)))
        val pubkey = e.getString("pubkey")
        // NIP-98 does not require a server to refuse a reused event. Here seen.add rejects any id
        // accepted before, even inside the 60-second window.
        if (ok && id == e.getString("id") && verify(Hex.decode(id), Hex.decode(pubkey), Hex.decode(e.getString("sig"))) && seen.add(id)) pubkey else null
    }.getOrNull()

    /** NIP-01: [0,pubkey,created_at,kind,tags,content], no whitespace, JSON escapes for the control set, '"' and '\'. */
    private fun serialize(e: JSONObject, tags: List<JSONArray>) = "[0,${str(e.getString("pubkey"))},${e.getLong("created_at")},${e.getInt("kind")}," +
        tags.joinToString(",", "[", "]") { t -> (0 until t.length()).joinToString(",", "[", "]") { str(t.getString(it)) } } + ",${str(e.getString("content"))}]"

    private fun str(s: String) = buildString {
        append('"')
        for (c in s) when (c) {
            '"' -> append("\\\""); '\\' -> append("\\\\"); '\n' -> append("\\n"); '\r' -> append("\\r"); '\t' -> append("\\t")
            '\b' -> append("\\b"); '\u000c' -> append("\\f")
            else -> if (c.code < 0x20) append("\\u%04x".format(c.code)) else append(c)
        }
        append('"')
    }

    /** BIP-340 verification on secp256k1. */
    fun verify(msg: ByteArray, px: ByteArray, sig: ByteArray): Boolean {
        if (px.size != 32 || sig.size != 64) return false
        val p = runCatching { curve.curve.decodePoint(byteArrayOf(2) + px) }.getOrNull() ?: return false
        val r = BigInteger(1, sig.copyOfRange(0, 32))
        val s = BigInteger(1, sig.copyOfRange(32, 64))
        if (r >= curve.curve.field.characteristic || s >= curve.n) return false
        val tag = sha256("BIP0340/challenge".toByteArray())
        val e = BigInteger(1, sha256(tag + tag + sig.copyOfRange(0, 32) + px + msg)).mod(curve.n)
        val point = curve.g.multiply(s).add(p.multiply(curve.n.subtract(e))).normalize()
        return !point.isInfinity && !point.affineYCoord.toBigInteger().testBit(0) && point.affineXCoord.toBigInteger() == r
    }

    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
    fun hex(b: ByteArray): String = Hex.toHexString(b)
}
