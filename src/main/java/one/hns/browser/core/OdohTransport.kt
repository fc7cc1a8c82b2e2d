package one.hns.browser.core

import java.net.URI
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import one.hns.browser.core.crypto.Hkdf
import one.hns.browser.core.crypto.Hpke

/**
 * Oblivious DoH. A query is HPKE-sealed to the target's key and forwarded through a relay, so no single
 * operator sees both who is asking and what's asked: the relay sees the querier but only encrypted bytes
 * aimed at the target; the target sees plaintext DNS but only the relay's address, never the querier.
 *
 * Instead of owning a socket, the host injects an Http transport ([Http.exchange]). The target's ODoH
 * config is fetched from its /.well-known/odohconfigs and cached for an hour.
 */
class OdohTransport(
    private val targets: List<Target> = DEFAULT_TARGETS,
    private val relays: List<String> = DEFAULT_RELAYS,
    private val http: Http,
    private val log: (String) -> Unit = {},
    /** Clock in millis, used for the config TTL. */
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Fixed ephemeral key for deterministic tests; null lets Hpke generate one. */
    private val ephemeralKey: (() -> ByteArray)? = null,
) : ObliviousResolver {

    override val label: String get() = "odoh ${targets.joinToString(",") { it.host }}"

    /** HTTP transport supplied by the host; `body` is null for requests without one. */
    fun interface Http {
        fun exchange(url: String, method: String, headers: Map<String, String>, body: ByteArray?): Result
    }

    /** HTTP status and response body. */
    data class Result(val status: Int, val body: ByteArray)

    data class Target(val host: String, val path: String = "/dns-query")

    /** The target's HPKE public key + the raw ObliviousDoHConfigContents it came from (the keyId input). */
    data class Config(val publicKey: ByteArray, val contents: ByteArray)

    /** A parsed config with its key id and fetch time. */
    private class CachedConfig(val config: Config, val keyId: ByteArray, val at: Long)
    private val configs = HashMap<String, CachedConfig>() // target host -> cached config

    // Fetch the target's ODoH config directly: https://<host>/.well-known/odohconfigs
    @Synchronized
    private fun config(target: Target, force: Boolean = false): CachedConfig {
        val now = clock()
        val hit = configs[target.host]
        /**
         * With the one-hour TTL, a config fetched at t=0 serves requests until t=3,599,999 ms.
         */
        if (!force && hit != null && now - hit.at < CONFIG_TTL_MS) return hit
        val r = http.exchange("https://${target.host}/.well-known/odohconfigs", "GET", emptyMap(), null)
        if (r.status !in 200..299) throw OdohException("odoh config fetch: ${r.status}")
        val cfg = parseConfigs(r.body)
        val cached = CachedConfig(cfg, computeKeyId(cfg.contents), now)
        configs[target.host] = cached
        return cached
    }

    /** An HPKE-sealed query; its state decrypts the matching answer. */
    internal class Sealed(val message: ByteArray, private val qPlain: ByteArray, private val ctx: Hpke.SenderContext) {
        fun open(respBytes: ByteArray): ByteArray {
            // A response is type 0x02, a u16-prefixed response nonce, then a u16-prefixed
            // ciphertext, so anything under 5 bytes cannot hold even the type and both length
            // fields.
            if (respBytes.size < 5 || respBytes[0] != 0x02.toByte()) throw OdohException("odoh response: not a response message")
            val keLen = readU16(respBytes, 1)
            val keEnd = 3 + keLen
            if (keEnd + 2 > respBytes.size) throw OdohException("odoh response: truncated")
            val responseNonce = respBytes.copyOfRange(3, keEnd)
            val ctLen = readU16(respBytes, keEnd)
            val ctStart = keEnd + 2
            if (ctStart + ctLen > respBytes.size) throw OdohException("odoh response: truncated")
            val ct = respBytes.copyOfRange(ctStart, ctStart + ctLen)

            val secret = ctx.export("odoh response".toByteArray(Charsets.US_ASCII), 16)
            // The query plaintext plus the length-prefixed response nonce is the HKDF salt, which
            // ties this answer to the exact query this context sealed.
            val salt = qPlain + u16(responseNonce.size) + responseNonce
            val prk = Hkdf.extract(salt, secret)
            val key = Hkdf.expand(prk, "odoh key", 16)
            val nonce = Hkdf.expand(prk, "odoh nonce", 12)
            // The AAD repeats the response header (type and nonce), so altering either makes the
            // GCM tag check fail.
            val aad = byteArrayOf(0x02) + u16(responseNonce.size) + responseNonce
            val padded = try {
                val c = Cipher.getInstance("AES/GCM/NoPadding")
                c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                c.updateAAD(aad)
                c.doFinal(ct)
            } catch (e: GeneralSecurityException) {
                throw OdohException("odoh response: decryption failed", e)
            }
            return decodePlaintext(padded)
        }
    }

    /** Seal one query for [query]. */
    internal fun seal(dnsWire: ByteArray, target: Target): Sealed {
        val cfg = config(target, force = false)
        val qPlain = encodePlaintext(dnsWire)
        val ec = Hpke.setupBaseS(cfg.config.publicKey, "odoh query".toByteArray(Charsets.US_ASCII), ephemeralKey?.invoke())
        // The AAD is the query header (type 0x01 and the length-prefixed keyId), the same bytes
        // that lead the message below.
        val ct = ec.seal(qPlain, byteArrayOf(0x01) + u16(cfg.keyId.size) + cfg.keyId)
        val enc = ec.enc
        val encCt = enc + ct
        // Layout: 0x01, u16 keyId length, keyId, u16 length, then enc followed by ciphertext. A
        // 32-byte keyId puts the encrypted part at offset 37.
        val msg = byteArrayOf(0x01) + u16(cfg.keyId.size) + cfg.keyId + u16(encCt.size) + encCt
        return Sealed(msg, qPlain, ec)
    }

    // Relay URL carrying the target's host and path as query parameters
    private fun relayUrl(relay: String, target: Target): String =
        "$relay${if (relay.contains('?')) '&' else '?'}targethost=${target.host}&targetpath=${target.path}"

    override fun query(dnsWire: ByteArray): ObliviousAnswer {
        var lastErr: Exception? = null
        for (target in targets) {
            var refetched = false // at most one forced config refetch per target
            var i = 0
            while (i < relays.size) {
                val relay = relays[i]
                try {
                    // Sealing happens on every attempt, so a retry after a forced refetch uses the
                    // new key and a fresh HPKE context.
                    val sealed = seal(dnsWire, target)
                    val r = http.exchange(relayUrl(relay, target), "POST",
                        mapOf("Content-Type" to MEDIA_TYPE, "Accept" to MEDIA_TYPE), sealed.message)
                    // A 401 means the target no longer holds this key. The `continue` skips `i++`,
                    // so the same relay is retried once with a refetched config.
                    if (r.status == 401 && !refetched) {
                        // stale key: refetch the config and retry the same relay
                        refetched = true
                        config(target, force = true)
                        continue
                    }
                    if (r.status !in 200..299) throw OdohException("relay ${r.status}")
                    val ans = sealed.open(r.body)
                    val host = try { URI(relay).host ?: relay } catch (_: Exception) { relay }
                    return ObliviousAnswer(ans, viaRelay = host, target = target.host)
                } catch (e: Exception) {
                    lastErr = e
                    i++
                }
            }
        }
        // lastErr stays null only when there are no targets or no relays.
        throw lastErr ?: OdohException("odoh: no relays configured")
    }

    class OdohException(message: String, cause: Throwable? = null) : Exception(message, cause)

    companion object {
        const val MEDIA_TYPE = "application/oblivious-dns-message"
        private const val CONFIG_TTL_MS = 3_600_000L // configs are kept for an hour
        val DEFAULT_TARGETS = listOf(Target("odoh.resolver.example"))
        val DEFAULT_RELAYS = listOf( // tried in order with fallback
            "https://odoh-relay.numa.rs/relay",
            "https://odoh-relay.edgecompute.app/",
        )
        private const val ODOH_VERSION = 0x0001
        /**
         * Only the low 16 bits are kept, so 70000 encodes as 0x1170.
         */
        private fun u16(n: Int) = byteArrayOf(((n ushr 8) and 0xff).toByte(), (n and 0xff).toByte())
        private fun readU16(b: ByteArray, at: Int): Int =
            ((b[at].toInt() and 0xff) shl 8) or (b[at + 1].toInt() and 0xff)

        /** ObliviousDoHConfigs wire: u16 list len, then ObliviousDoHConfig(s). Picks the X25519/HKDF-SHA256/AES-128-GCM config. */
        fun parseConfigs(buf: ByteArray): Config {
            if (buf.size < 2) throw OdohException("odoh configs: truncated")
            val listLen = readU16(buf, 0)
            val end = 2 + listLen
            if (end > buf.size) throw OdohException("odoh configs: length overruns buffer")
            var off = 2
            while (off + 4 <= end) {
                val version = readU16(buf, off)
                val len = readU16(buf, off + 2)
                val entryEnd = off + 4 + len
                // An entry running past the buffer ends the scan instead of failing outright.
                if (entryEnd > buf.size) break
                val contents = buf.copyOfRange(off + 4, entryEnd)
                off = entryEnd
                // Entries of another version, or too short for the four u16 fields, are skipped.
                if (version != ODOH_VERSION || contents.size < 8) continue
                val kem = readU16(contents, 0)
                val kdf = readU16(contents, 2)
                val aeadId = readU16(contents, 4)
                val publicKeyLen = readU16(contents, 6)
                // The first entry with X25519/HKDF-SHA256/AES-128-GCM wins. The contents must be
                // exactly the 8 header bytes plus the public key.
                if (kem == 0x0020 && kdf == 0x0001 && aeadId == 0x0001 && contents.size == 8 + publicKeyLen) {
                    return Config(contents.copyOfRange(8, contents.size), contents)
                }
            }
            throw OdohException("odoh configs: no supported (X25519/HKDF-SHA256/AES-128-GCM) config")
        }

        /** keyId: Expand(Extract(salt=empty, IKM=contents), "odoh key id", 32). */
        fun computeKeyId(contents: ByteArray): ByteArray =
            Hkdf.expand(Hkdf.extract(ByteArray(0), contents), "odoh key id", 32)

        /**
         * No padding is added. A 30-byte DNS message becomes 34 bytes: 2-byte length, message,
         * 2-byte zero padding length.
         */
        fun encodePlaintext(dnsMessage: ByteArray): ByteArray =
            u16(dnsMessage.size) + dnsMessage + u16(0)

        fun decodePlaintext(buf: ByteArray): ByteArray {
            if (buf.size < 4) throw OdohException("odoh plaintext: truncated")
            val dl = readU16(buf, 0)
            val dnsEnd = 2 + dl
            if (dnsEnd + 2 > buf.size) throw OdohException("odoh plaintext: bad dns length")
            val dns = buf.copyOfRange(2, dnsEnd)
            val pl = readU16(buf, dnsEnd)
            // The padding length must cover the rest exactly, and every padding byte must be zero.
            if (dnsEnd + 2 + pl != buf.size) throw OdohException("odoh plaintext: bad padding length")
            for (i in dnsEnd + 2 until buf.size) if (buf[i] != 0.toByte()) throw OdohException("odoh plaintext: nonzero padding")
            return dns
        }
    }
}
