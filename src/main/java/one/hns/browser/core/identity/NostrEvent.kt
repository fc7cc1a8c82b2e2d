package one.hns.browser.core.identity

import one.hns.browser.core.crypto.Hex
import one.hns.browser.core.crypto.Schnorr
import one.hns.browser.core.crypto.Secp256k1
import java.security.SecureRandom

/**
 * Client side of Nostr event signing, paired with [Schnorr]. Enough of NIP-01 to sign
 * and wire-format an event and to confirm it offline with [verify].
 *
 * A negative [kind] is rejected.
 */
class NostrEvent(
    /** Author pubkey: 64 lowercase hex. */
    val pubkey: String,
    /** Seconds since epoch. */
    val createdAt: Long,
    val kind: Int,
    val tags: List<List<String>>,
    val content: String,
) {
    /** 64 lowercase hex; set by [sign]. */
    var id: String = ""
        private set

    /** 128 lowercase hex Schnorr signature; set by [sign]. */
    var sig: String = ""
        private set

    init {
        // Lowercase is required because sign compares this string exactly against the hex-encoded
        // derived key. Uppercase would never match.
        val ok = pubkey.length == 64 && pubkey.all { Character.digit(it, 16) >= 0 && !it.isUpperCase() }
        require(ok) { "nostr: pubkey must be 64 lowercase hex chars" }
        require(kind >= 0) { "nostr: negative kind" }
    }

    /**
     * NIP-01: `[0,pubkey,created_at,kind,tags,content]` with no insignificant
     * whitespace and JSON string escapes for the control set, `"` and `\`.
     */
    fun serializeForId(): String = buildString {
        append("[0,")
        jsonString(this, pubkey)
        append(',').append(createdAt)
        append(',').append(kind)
        append(',')
        jsonTags(tags)
        append(',')
        jsonString(this, content)
        append(']')
    }

    /** sha256 of [serializeForId], hex. */
    fun computeId(): String =
        Hex.encode(Schnorr.sha256(serializeForId().toByteArray(Charsets.UTF_8)))

    /** BIP-340 signs the 32-byte id; [secret] must be the key behind [pubkey]. */
    fun sign(secret: ByteArray, random: SecureRandom = defaultRandom): NostrEvent {
        // Exact string compare. The lowercase rule in init is what lets a correct secret pass.
        require(Hex.encode(Secp256k1.pubkeyXOnly(secret)) == pubkey) {
            "nostr: secret does not match pubkey"
        }
        // Fresh BIP-340 auxiliary bytes on each call, so re-signing gives a different sig that
        // still verifies.
        val aux = ByteArray(32).also(random::nextBytes)
        // Recomputed on every sign, so fields are hashed as they are at signing time.
        id = computeId()
        sig = Hex.encode(Schnorr.sign(Hex.decode(id), secret, aux))
        return this
    }

    /** True when [id] is the content hash, [sig] is a valid signature by [pubkey], and
     *  the shapes match; malformed hex counts as invalid. */
    fun verify(): Boolean {
        // An unsigned event (empty id and sig) fails here without hashing.
        if (id.length != 64 || sig.length != 128) return false
        // Any change to the hashed fields makes this mismatch.
        if (id != computeId()) return false
        return try {
            // Hex.decode may throw on non-hex input, which counts as invalid rather than
            // propagating.
            Schnorr.verify(Hex.decode(id), Hex.decode(pubkey), Hex.decode(sig))
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    /** The wire event object (id and sig included). */
    fun toJson(): String {
        // Throws IllegalStateException before sign, so no wire JSON is built without id and sig.
        check(id.isNotEmpty() && sig.isNotEmpty()) { "nostr: event is not signed" }
        return buildString {
            append("{\"id\":"); jsonString(this, id)
            append(",\"pubkey\":"); jsonString(this, pubkey)
            append(",\"created_at\":").append(createdAt)
            append(",\"kind\":").append(kind)
            append(",\"tags\":"); jsonTags(tags)
            append(",\"content\":"); jsonString(this, content)
            append(",\"sig\":"); jsonString(this, sig)
            append('}')
        }
    }

    private fun StringBuilder.jsonTags(tags: List<List<String>>) {
        append('[')
        tags.forEachIndexed { i, tag ->
            if (i > 0) append(',')
            append('[')
            tag.forEachIndexed { j, s ->
                if (j > 0) append(',')
                jsonString(this, s)
            }
            append(']')
        }
        append(']')
    }

    companion object {
        private val defaultRandom = SecureRandom()

        /** 64 lowercase hex BIP-340 public key (x-only) for [secret]. */
        fun pubkeyHex(secret: ByteArray): String = Hex.encode(Secp256k1.pubkeyXOnly(secret))

        // JSON string emission: ", \, \b \f \n \r \t escaped, other ASCII controls as
        // \u00xx. '/' is left bare and non-ASCII passes through unchanged.
        // Lone UTF-16 surrogates become \uXXXX.
        fun jsonString(sb: StringBuilder, s: String) {
            sb.append('"')
            var i = 0
            while (i < s.length) {
                val c = s[i]
                when {
                    c == '"' -> sb.append("\\\"")
                    c == '\\' -> sb.append("\\\\")
                    c == '\b' -> sb.append("\\b")
                    c == '\u000c' -> sb.append("\\f")
                    c == '\n' -> sb.append("\\n")
                    c == '\r' -> sb.append("\\r")
                    c == '\t' -> sb.append("\\t")
                    c.code < 0x20 -> appendU(sb, c)
                    Character.isHighSurrogate(c) -> {
                        // A valid pair is copied unchanged and the index skips its low half.
                        if (i + 1 < s.length && Character.isLowSurrogate(s[i + 1])) {
                            sb.append(c).append(s[i + 1])
                            i++
                        } else appendU(sb, c)
                    }
                    // Reached only for a low half with no preceding high half.
                    Character.isLowSurrogate(c) -> appendU(sb, c)
                    else -> sb.append(c)
                }
                i++
            }
            sb.append('"')
        }

        fun jsonString(s: String): String = buildString { jsonString(this, s) }

        private fun appendU(sb: StringBuilder, c: Char) {
            sb.append("\\u")
            val hex = Integer.toHexString(c.code)
            for (i in hex.length until 4) sb.append('0')
            sb.append(hex)
        }
    }
}
