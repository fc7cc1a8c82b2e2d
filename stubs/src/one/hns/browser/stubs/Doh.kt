// Stands in for the Handshake DoH resolvers (RFC 8484) and the Oblivious DoH relays and target (RFC 9230), answering from Zone.
package one.hns.browser.stubs

import com.sun.net.httpserver.HttpExchange
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.hpke.HPKE
import org.bouncycastle.crypto.params.HKDFParameters
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Rcode
import org.xbill.DNS.Section
import org.xbill.DNS.Type
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Doh {
    val RESOLVERS = listOf("doh.browser.example", "hnsdoh.com", "dns.easyhns.com")
    const val TARGET = "odoh.resolver.example"
    /** Relay host -> its path. */
    val RELAYS = mapOf("odoh-relay.numa.rs" to "/relay", "odoh-relay.edgecompute.app" to "/")
    private const val ODOH = "application/oblivious-dns-message"

    /** The target's key: DHKEM(X25519, HKDF-SHA256), HKDF-SHA256, AES-128-GCM. */
    private fun suite() = HPKE(HPKE.mode_base, HPKE.kem_X25519_SHA256, HPKE.kdf_HKDF_SHA256, HPKE.aead_AES_GCM128)
    private val hpke = suite()
    private val key = hpke.generatePrivateKey()
    /** ObliviousDoHConfigContents (kem, kdf, aead, public key) and its key id. */
    private val contents = u16(0x20) + u16(1) + u16(1) + hpke.serializePublicKey(key.public).let { u16(it.size) + it }
    private val keyId = hkdf(contents, ByteArray(0), "odoh key id", 32)
    private val http by lazy { OkHttpClient() }

    fun start() {
        val p = System.getProperties()
        synchronized(p) { if (p.getProperty("stubs.doh") != null) return; p.setProperty("stubs.doh", TARGET) }
        RESOLVERS.forEach { WebHost.route(it, ::resolver) }
        WebHost.route(TARGET, ::target)
        RELAYS.keys.forEach { WebHost.route(it, ::relay) }
    }

    /** A recursive resolver's answer to [wire], from Zone: NXDOMAIN for a name that does not exist, SERVFAIL below a delegation. */
    fun answer(wire: ByteArray): ByteArray {
        val q = Message(wire)
        val question = q.question
        val name = question.name
        val r = responseTo(q)
        // A name at or under an NS record is served by those nameservers, which are not reachable from here.
        val cut = (0 until name.labels() - 1).map { Name(name, it) }.firstOrNull { Zone.find(it, Type.NS).isNotEmpty() }
        when {
            cut != null && !(cut == name && question.type == Type.NS) -> r.header.rcode = Rcode.SERVFAIL
            !Zone.exists(name) -> r.header.rcode = Rcode.NXDOMAIN
            else -> Zone.find(name, question.type).forEach { r.addRecord(it, Section.ANSWER) }
        }
        return r.toWire()
    }

    /** A recursive resolver's empty response to [q]: its id, question and RD, with QR and RA set. */
    fun responseTo(q: Message): Message = Message(q.header.id).apply {
        header.setFlag(Flags.QR.toInt()); header.setFlag(Flags.RA.toInt())
        if (q.header.getFlag(Flags.RD.toInt())) header.setFlag(Flags.RD.toInt())
        addRecord(q.question, Section.QUESTION)
    }

    private fun resolver(ex: HttpExchange) {
        val dns = param(ex, "dns")
        if (ex.requestMethod != "GET" || ex.requestURI.path != "/dns-query" || dns == null)
            return WebHost.send(ex, 400, "text/plain", "RFC 8484: GET /dns-query?dns=<base64url>")
        reply(ex, 200, "application/dns-message", answer(Base64.getUrlDecoder().decode(dns)))
    }

    /** The target: its configs, and oblivious queries opened with its key, answered and sealed to the querier. */
    private fun target(ex: HttpExchange) {
        if (ex.requestMethod == "GET" && ex.requestURI.path == "/.well-known/odohconfigs")
            return reply(ex, 200, "application/octet-stream", (u16(1) + u16(contents.size) + contents).let { u16(it.size) + it })
        if (ex.requestMethod != "POST" || ex.requestURI.path != "/dns-query") return WebHost.send(ex, 404, "text/plain", "not found")
        val m = ex.requestBody.readBytes()
        val head = 3 + u16(m, 1)
        // An unknown key id: the querier must fetch the configs again.
        if (m[0].toInt() != 1 || !m.copyOfRange(3, head).contentEquals(keyId)) return reply(ex, 401, ODOH, ByteArray(0))
        val sealed = m.copyOfRange(head + 2, head + 2 + u16(m, head))
        // Each request opens with an HPKE of its own: its HKDF keeps state, which the context's export uses too.
        val ctx = suite().setupBaseR(sealed.copyOf(32), key, "odoh query".toByteArray())
        val qPlain = ctx.open(m.copyOf(head), sealed.copyOfRange(32, sealed.size))
        val answer = answer(qPlain.copyOfRange(2, 2 + u16(qPlain, 0)))
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val secret = ctx.export("odoh response".toByteArray(), 16)
        val salt = qPlain + u16(nonce.size) + nonce
        val aad = byteArrayOf(2) + u16(nonce.size) + nonce
        val ct = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(hkdf(secret, salt, "odoh key", 16), "AES"), GCMParameterSpec(128, hkdf(secret, salt, "odoh nonce", 12)))
            updateAAD(aad); doFinal(u16(answer.size) + answer + u16(0))
        }
        reply(ex, 200, ODOH, aad + u16(ct.size) + ct)
    }

    /** A relay: forwards the sealed query to ?targethost=&targetpath= and hands back the target's answer. */
    private fun relay(ex: HttpExchange) {
        val host = param(ex, "targethost"); val path = param(ex, "targetpath")
        val own = RELAYS[(ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':')]
        if (ex.requestMethod != "POST" || ex.requestURI.path != own || host == null || path == null)
            return WebHost.send(ex, 400, "text/plain", "POST $own?targethost=&targetpath=")
        val req = Request.Builder().url("https://$host$path").post(ex.requestBody.readBytes().toRequestBody(ODOH.toMediaType())).build()
        http.newCall(req).execute().use { reply(ex, it.code, it.header("Content-Type") ?: ODOH, it.body!!.bytes()) }
    }

    private fun param(ex: HttpExchange, name: String) = ex.requestURI.rawQuery?.split('&')
        ?.firstOrNull { it.startsWith("$name=") }?.let { URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: String, n: Int) = ByteArray(n).also {
        HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(ikm, salt, info.toByteArray())) }.generateBytes(it, 0, n)
    }

    private fun u16(n: Int) = byteArrayOf((n shr 8).toByte(), n.toByte())
    private fun u16(b: ByteArray, at: Int) = ((b[at].toInt() and 0xff) shl 8) or (b[at + 1].toInt() and 0xff)
}

/** Sends [body] as the response (no body for an empty one). */
internal fun reply(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
    ex.responseHeaders.add("Content-Type", type)
    ex.sendResponseHeaders(code, if (body.isEmpty() || ex.requestMethod == "HEAD") -1 else body.size.toLong())
    if (body.isNotEmpty() && ex.requestMethod != "HEAD") ex.responseBody.use { it.write(body) }
}
